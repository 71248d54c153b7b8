/*
 * Tests the collections list against a fake backend that keeps state. The collected set feeds
 * every getFav reply, and an addFav with optType 1 removes that news id from it. A tap on a row
 * must start NewsWebActivity with that item's id and url. Pressing the star in that article must
 * uncollect it. The list then reloads with one row.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyCollectionActivityTest extends RobolectricCase {

    @Test
    public void listsCollectionsOpensOneAndFollowsAnUncollect() {
        logIn();
        // the backend's collections of this user
        final Set<Integer> collected = new TreeSet<>();
        collected.add(1);
        collected.add(2);
        answer("/app2/patient/getFav.shtml", new Responder() {
            public MockResponse respond(RecordedRequest request) {
                StringBuilder json = new StringBuilder("{\"status\":0,\"collectionsArray\":[");
                for (int id : collected) {
                    // Id 1 gets no leading comma and every other id gets one; for {1,2} this
                    // yields [{…1},{…2}], and for {1} a single object.
                    json.append(id == 1 ? "" : ",").append("{\"newsId\":").append(id).append(",\"title\":\"新闻")
                            .append(id).append("\",\"urlStr\":\"http://news.example/").append(id)
                            .append(".html\",\"collectionNum\":5,\"isCollection\":0}");
                }
                return new MockResponse().setBody(json.append("]}").toString());
            }
        });
        answer("/app2/patient/addFav.shtml", new Responder() {
            public MockResponse respond(RecordedRequest request) {
                Map<String, String> sent = params(request);
                // optType 1 is what the article's star sends to uncollect; any other optType
                // leaves the set as it is.
                if ("1".equals(sent.get("optType"))) {
                    collected.remove(Integer.valueOf(sent.get("newsId")));
                }
                return new MockResponse().setBody("{\"status\":0}");
            }
        });
        MyCollectionActivity collections = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        final ListView list = (ListView) collections.findViewById(R.id.lv_my_collection);
        // This is the first load, made when the activity starts.
        request("/app2/patient/getFav.shtml");
        await(new Condition() {
            public boolean holds() {
                return list.getCount() == 2;
            }
        });
        assertEquals("新闻2", title(list, 1));

        // Position 1 is the second row, the item with id 2.
        list.performItemClick(null, 1, 1);
        Intent article = shadowOf(collections).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(2, article.getIntExtra("id", 0));
        assertEquals("http://news.example/2.html", article.getStringExtra("url"));

        // the article's star uncollects it; the collections list reloads without it
        NewsWebActivity web = Robolectric.buildActivity(NewsWebActivity.class, article).setup().get();
        web.findViewById(R.id.rb_right_two_titleBar).performClick();
        // The uncollect causes a second getFav load, which now sees collected as {1}.
        request("/app2/patient/getFav.shtml");
        await(new Condition() {
            public boolean holds() {
                return list.getCount() == 1;
            }
        });
        assertEquals("新闻1", title(list, 0));
    }

    /**
     * Asks the adapter for a fresh row view instead of a laid-out child, so no layout pass is
     * needed.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_body_news))
                .getText().toString();
    }
}
