package com.zennerex.check.model;

/**
 * A news item shown in the ad header of the news list: the same fields as a news item.
 */
public class ScrollAdInfo extends NewsInfo {
}
