// Stand-in for the app vendor's HTTP backend: answers every endpoint the app calls, in memory, with the JDK alone.
// Start: java stubs/Backend.java [port]   (default 8088, listens on 127.0.0.1 only). The app reaches it as its HTTP
// proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8088); requests are routed by path alone, whatever the host.
// Seeded patient: mobile 13800000000, password 123456. A verification code "sent" by SMS is printed on standard
// output as "SMS to <mobile>: <code>", and only that code is accepted. All times are in seconds.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;

public class Backend {

    // ------------------------------------------------------------------------------------------ seed data
    static final String FILES = "http://files.vendor.example"; // base of served file URLs (any host reaches us)
    static final int CODE_DIGITS = 4, CHAT_PAGE = 10, NEWS_PAGE = 5;
    static final String CLINIC_ID = "90001", CLINIC_NAME = "李医生", CLINIC_HEAD = FILES + "/img/clinic.png";

    // patients: mobile, password, username, sex (1 male, 2 female), birthday, lens number, monitor serial
    static final String[][] PATIENTS = {
            {"13800000000", "123456", "王小明", "1", "2011-04-18", "ZX2023001", "JK100001"},
    };
    // lens numbers: number, optician, optician's phone, lens type, production date
    static final String[][] LENSES = {
            {"ZX2023001", "示例视光中心", "010-55501001", "角膜塑形镜 A型", "2023-06-01"},
            {"ZX2023002", "示例视光中心", "010-55501001", "角膜塑形镜 B型", "2023-07-12"},
            {"ZX2023003", "城东眼视光门诊", "021-55502002", "角膜塑形镜 A型", "2023-09-03"},
            {"ZX2023004", "城西眼科诊所", "020-55503003", "硬性透氧角膜接触镜", "2024-01-20"},
    };
    static final String[] MONITORS = {"JK100001", "JK100002", "JK100003", "JK100004"};
    // the seeded patient's chat: days ago, time of day, from the clinic, type (0 text, 1 picture), text or picture
    // name; the clinic's last answer is left unread
    static final Object[][] CHAT = {
            {9, "19:02", false, 0, "李医生您好，孩子戴镜第一周，早上摘镜后看东西很清楚。"},
            {9, "19:30", true, 0, "很好，请坚持每晚佩戴，摘戴前洗手，镜片每天清洁。"},
            {8, "07:45", false, 0, "今天早上右眼有一点干，正常吗？"},
            {8, "08:10", true, 0, "初戴时轻微干涩常见，可以滴一滴润眼液，若有红痛请及时来院。"},
            {8, "08:12", false, 0, "好的，谢谢医生。"},
            {5, "20:05", false, 0, "请问游泳的时候可以戴镜吗？"},
            {5, "20:40", true, 0, "不建议戴镜游泳，泳池水可能污染镜片。"},
            {3, "18:20", true, 0, "下周是常规复查，请记得带上镜盒和镜片。"},
            {3, "18:25", false, 0, "收到，会准时到。"},
            {2, "21:10", false, 0, "这是今天早上拍的角膜照片。"},
            {2, "21:11", false, 1, "cornea"},
            {1, "08:15", true, 0, "照片收到，角膜情况良好，按预约时间来复查即可。"},
    };
    // regular review appointments (normalReview) and the patient's own ones: days from today, status
    // (1 booked, 4 under review, 5 refused)
    static final int[][] REGULAR_REVIEWS = {{-30, 1}, {7, 1}, {37, 1}};
    static final int[][] OWN_REVIEWS = {{14, 1}};
    // review records: days ago, left degree, left cornea, right degree, right cornea, advice
    static final String[][] REVIEW_RECORDS = {
            {"180", "-3.00D", "角膜上皮完整，无着色", "-2.75D", "角膜上皮完整，无着色", "配镜合适，开始每晚佩戴。"},
            {"90", "-1.25D", "角膜中央轻微点染", "-1.00D", "角膜上皮完整", "注意摘戴手法，加强镜片清洁。"},
            {"30", "-0.25D", "角膜上皮完整", "-0.25D", "角膜上皮完整", "塑形效果良好，继续按时佩戴，三个月后复查。"},
    };
    // the seeded patient's notices: days ago, read (0/1), title, content
    static final String[][] NOTICES = {
            {"20", "1", "春节门诊安排", "春节期间门诊照常开放，复查请提前预约。"},
            {"6", "0", "镜片护理小贴士", "护理液开封后三个月内用完，镜盒每三个月更换一次。"},
            {"1", "0", "复查提醒", "您有一次常规复查即将到来，请按时到院。"},
    };
    static final String[] WELCOME = {"欢迎使用", "欢迎注册！绑定镜片编号后即可与医生沟通并预约复查。"};
    // news: days ago, shares, collections, is an ad (0/1), picture colour, title, description
    static final Object[][] NEWS = {
            {1, 12, 5, 1, 0x2E86DE, "角膜塑形镜能控制近视吗", "夜戴型角膜塑形镜减缓儿童近视加深的原理与适用人群。"},
            {2, 30, 9, 1, 0x10AC84, "正确摘戴镜片五步法", "洗手、检查、冲洗、佩戴、确认，一步都不能少。"},
            {4, 8, 2, 0, 0xEE5253, "孩子近视了怎么办", "及早检查、科学矫正、增加户外活动。"},
            {6, 3, 1, 0, 0xFF9F43, "镜片护理液怎么选", "多功能护理液与双氧水护理系统的区别。"},
            {9, 15, 4, 0, 0x5F27CD, "每天两小时户外活动", "自然光照是预防近视最简单的方法。"},
            {13, 6, 0, 0, 0x01A3A4, "复查为什么很重要", "定期复查可以及早发现角膜问题。"},
            {20, 21, 7, 0, 0x576574, "电子屏幕与眼健康", "20-20-20 法则帮助缓解视疲劳。"},
    };
    // web pages: getDescription.shtml ids 1..3 and getHelp.shtml
    static final String[][] PAGES = {
            {"1", "使用说明", "<p>每晚睡前清洁双手，用护理液冲洗镜片后佩戴，次日晨起摘下并清洁、干燥存放。</p>"},
            {"2", "角膜监控仪使用说明", "<p>开机后将镜头对准眼睛，保持平视，按拍摄键拍下角膜照片，在聊天中发送给医生。</p>"},
            {"3", "关于示例科技", "<p>示例科技专注于青少年近视防控，为佩戴者与视光中心提供随访服务。</p>"},
            {"help", "帮助", "<p>登录后可绑定镜片编号和监控仪，与医生聊天、预约复查、查看复查记录。</p>"},
    };
    // the latest app version (appid, version, file name, release note)
    static final String APP_ID = "4", NEW_VERSION = "1.6", APK_NAME = "check_v1.6.apk",
            UPDATE_NOTE = "1. 聊天支持发送视频\n2. 修复已知问题";
    static final String DEMO_VIDEO = "/wearGlasses.mp4";

    // ------------------------------------------------------------------------------------------ state
    static class User {
        int id, sex; long birthday;
        String mobile, password, username, headImage = "", bianhao = "", monitor = "";
    }

    static class Msg {
        int userId, type; long time; boolean read;
        String fromID, head, name, content, duration = "", fileName = "", thumb = "", fileSize = "";
    }

    static class Appt { int id, userId, status; long date; boolean regular; }

    static class Notice { int id, userId; long time; boolean read; String title, content; }

    static class News { int id, shares, collections; long time; boolean ad; String title, desc; Set<Integer> fans; }

    static class Review { int userId; long date; String left, leftCornea, right, rightCornea, advice; }

    record Blob(String type, byte[] data) {}

    record Part(String fileName, String type, byte[] data) {}

    record Reply(int code, String type, byte[] body) {}

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, String[]> lenses = new HashMap<>();
    static final Set<String> monitors = new HashSet<>();
    static final List<Msg> messages = new ArrayList<>();
    static final List<Appt> appts = new ArrayList<>();
    static final List<Notice> notices = new ArrayList<>();
    static final List<News> news = new ArrayList<>();
    static final List<Review> reviews = new ArrayList<>();
    static final Map<String, Blob> files = new HashMap<>(); // served bytes by path
    static final Map<String, String> codes = new HashMap<>(); // mobile -> last code sent
    static final List<String> feedback = new ArrayList<>();
    static final SecureRandom RANDOM = new SecureRandom();
    static final ZoneId ZONE = ZoneId.systemDefault();
    static int userSeq, apptSeq, noticeSeq, fileSeq;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        seed();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend listening on 127.0.0.1:" + port);
    }

    static void seed() throws IOException {
        for (String[] l : LENSES) lenses.put(l[0], l);
        monitors.addAll(List.of(MONITORS));
        files.put("/img/patient.png", new Blob("image/png", image(120, 120, 0x3B82F6, true, "png")));
        files.put("/img/clinic.png", new Blob("image/png", image(120, 120, 0x149F75, true, "png")));
        for (String[] p : PATIENTS) {
            User u = newUser(p[0], p[1], p[2]);
            u.sex = Integer.parseInt(p[3]);
            u.birthday = LocalDate.parse(p[4]).atStartOfDay(ZONE).toEpochSecond();
            u.headImage = FILES + "/img/patient.png"; u.bianhao = p[5]; u.monitor = p[6];
        }
        int uid = 1; // the chat, appointments, records and notices below belong to the first patient
        User u = users.get(uid);
        for (Object[] c : CHAT) {
            boolean clinic = (Boolean) c[2];
            long time = LocalDate.now().minusDays((Integer) c[0]).atTime(LocalTime.parse((String) c[1]))
                    .atZone(ZONE).toEpochSecond();
            Msg m = message(uid, clinic ? CLINIC_ID : String.valueOf(uid), clinic ? CLINIC_HEAD : u.headImage,
                    clinic ? CLINIC_NAME : u.username, (Integer) c[3], time, (String) c[4]);
            if ((Integer) c[3] == 1) { // a picture: served as a placeholder image
                String name = c[4] + ".png";
                byte[] png = image(320, 240, 0xE58E26, true, "png");
                files.put("/upload/" + name, new Blob("image/png", png));
                m.content = m.thumb = FILES + "/upload/" + name;
                m.fileName = name;
                m.fileSize = size(png.length);
            }
            m.read = c != CHAT[CHAT.length - 1];
        }
        for (int[] r : REGULAR_REVIEWS) appointment(uid, day(r[0]), r[1], true);
        for (int[] r : OWN_REVIEWS) appointment(uid, day(r[0]), r[1], false);
        for (String[] r : REVIEW_RECORDS) {
            Review v = new Review();
            v.userId = uid;
            v.date = day(-Integer.parseInt(r[0]));
            v.left = r[1]; v.leftCornea = r[2]; v.right = r[3]; v.rightCornea = r[4]; v.advice = r[5];
            reviews.add(v);
        }
        for (String[] n : NOTICES) notice(uid, day(-Integer.parseInt(n[0])), n[2], n[3]).read = "1".equals(n[1]);
        for (Object[] row : NEWS) {
            News n = new News();
            n.id = news.size() + 1;
            n.fans = new HashSet<>(); // ids of the users who collected it
            n.time = LocalDate.now().minusDays((Integer) row[0]).atTime(9, 0).atZone(ZONE).toEpochSecond();
            n.shares = (Integer) row[1]; n.collections = (Integer) row[2]; n.ad = (Integer) row[3] == 1;
            n.title = (String) row[5]; n.desc = (String) row[6];
            news.add(n);
            files.put("/img/news" + n.id + ".png", new Blob("image/png", image(640, 360, (Integer) row[4], false,
                    "png")));
        }
        files.put(DEMO_VIDEO, new Blob("video/mp4", mp4(320, 240, 0x149F75, 0x3B82F6, 0xE58E26)));
        files.put("/app/" + APK_NAME, new Blob("application/vnd.android.package-archive", apk()));
    }

    static User newUser(String mobile, String password, String name) {
        User u = new User();
        u.id = ++userSeq; u.mobile = mobile; u.password = password; u.username = name;
        users.put(u.id, u);
        return u;
    }

    static Msg message(int userId, String from, String head, String name, int type, long time, String content) {
        Msg m = new Msg();
        m.userId = userId; m.fromID = from; m.head = head; m.name = name; m.type = type; m.time = time;
        m.content = content;
        messages.add(m);
        return m;
    }

    static Appt appointment(int userId, long date, int status, boolean regular) {
        Appt a = new Appt();
        a.id = ++apptSeq; a.userId = userId; a.date = date; a.status = status; a.regular = regular;
        appts.add(a);
        return a;
    }

    static Notice notice(int userId, long time, String title, String content) {
        Notice n = new Notice();
        n.id = ++noticeSeq; n.userId = userId; n.time = time; n.title = title; n.content = content;
        notices.add(n);
        return n;
    }

    // ------------------------------------------------------------------------------------------ HTTP
    static void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            // for a proxy-style request the URI is absolute; its path is all that routes
            Map<String, String> p = new HashMap<>();
            Map<String, Part> parts = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) parseMultipart(body, ct, p, parts);
            else if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            synchronized (Backend.class) {
                r = route(ex.getRequestURI().getPath(), p, parts);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    static Reply route(String path, Map<String, String> p, Map<String, Part> parts) throws IOException {
        switch (path) {
            case "/app2/getyzm.shtml": return sendCode(p, false, 1);
            case "/app2/register_new/register": return register(p);
            case "/app2/register_new/login": return login(p);
            case "/app2/getyzm/forgetpwd": return sendCode(p, true, 2);
            case "/app2/patient/forgetPwd.shtml": return resetPassword(p);
            case "/app2/register_new/setBianhao": return setBianhao(p);
            case "/app2/register_new/setEquipment": return setEquipment(p);
            case "/app2/patient/getConversationAndReviewRecord.shtml": return home(p);
            case "/app2/patient/haveUnReadedNotice.shtml": return unreadNotice(p);
            case "/app2/patient/getNoticesList.shtml": return noticeList(p);
            case "/app2/patient/lookNotice.shtml": return lookNotice(p);
            case "/app2/patient/deleteNotice.shtml": return deleteNotice(p);
            case "/app2/patient/getMessageRecord.shtml": return messageRecord(p);
            case "/app2/patient/sendMessage.shtml": return sendMessage(p, parts);
            case "/app2/patient/updateStatus.shtml": return updateStatus(p);
            case "/app2/patient/news.shtml": return newsPage(p);
            case "/app2/patient/addFav.shtml": return addFav(p);
            case "/app2/patient/getFav.shtml": return getFav(p);
            case "/app2/patient/share.shtml": return share(p);
            case "/app2/patient/myReviewList.shtml": return reviewList(p);
            case "/app2/patient/myAppointmentList.shtml": return appointmentList(p);
            case "/app2/patient/updateReview.shtml": return updateReview(p);
            case "/app2/patient/feedback.shtml": return feedback(p);
            case "/app2/patient/uploadHeadImage.shtml": return uploadHeadImage(p, parts);
            case "/app2/patient/changeBirthday.shtml": return changeBirthday(p);
            case "/app2/patient/changeSex.shtml": return changeSex(p);
            case "/app2/patient/changePhoneNumber.shtml": return changePhone(p);
            case "/app2/patient/getDescription.shtml": return page(p.get("id"));
            case "/app2/patient/getHelp.shtml": return page("help");
            case "/app/appNewVersionNum.shtml": return newVersion(p);
            case "/checkorder.jsp": return checkOrder(p);
        }
        Blob b = files.get(path);
        if (b != null) return new Reply(200, b.type(), b.data());
        Matcher m = Pattern.compile("/news/(\\d+)\\.html").matcher(path);
        if (m.matches() && findNews(m.group(1)) != null) return article(findNews(m.group(1)));
        return html(404, "未找到", "<p>" + esc(path) + "</p>");
    }

    // ------------------------------------------------------------------------------------------ accounts
    /** getyzm.shtml refuses a registered mobile with 1; getyzm/forgetpwd refuses an unknown one with 2. */
    static Reply sendCode(Map<String, String> p, boolean forRegistered, int refusal) {
        String mobile = arg(p, "mobile");
        if ((byMobile(mobile) != null) != forRegistered) return status(refusal);
        String code = String.format("%0" + CODE_DIGITS + "d", RANDOM.nextInt((int) Math.pow(10, CODE_DIGITS)));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return status(0);
    }

    static Reply register(Map<String, String> p) {
        String mobile = arg(p, "mobile"), name = arg(p, "username").trim(), pwd = arg(p, "password");
        if (!mobile.matches("\\d{11}")) return status(8);
        if (byMobile(mobile) != null) return status(5);
        if (!codeOk(mobile, arg(p, "yzm"))) return status(1);
        if (name.isEmpty()) return status(7);
        if (pwd.isEmpty()) return status(6);
        String serial = arg(p, "jiankongyiId").trim(), number = arg(p, "bianhao").trim();
        if (!serial.isEmpty() && !monitors.contains(serial)) return status(2);
        for (User o : users.values()) if (!serial.isEmpty() && serial.equals(o.monitor)) return status(3);
        if (!number.isEmpty() && !lenses.containsKey(number)) return status(4);
        for (User o : users.values()) if (!number.isEmpty() && number.equals(o.bianhao)) return status(4);
        codes.remove(mobile);
        User u = newUser(mobile, pwd, name);
        u.monitor = serial;
        u.bianhao = number;
        notice(u.id, now(), WELCOME[0], WELCOME[1]);
        return status(0);
    }

    static Reply login(Map<String, String> p) {
        User u = byMobile(arg(p, "mobile"));
        if (u == null || !u.password.equals(arg(p, "password"))) return status(1);
        return ok("userId", u.id, "bianhao", u.bianhao, "jiankongyiId", u.monitor, "headImage", u.headImage,
                "mobile", u.mobile, "username", u.username, "sex", u.sex, "lensType", lensField(u, 3),
                "birthday", u.birthday, "ypdname", lensField(u, 1), "ypdtel", lensField(u, 2), "yzm", "",
                "openid", "", "isSetBianhao", u.bianhao.isEmpty() ? 0 : 1,
                "isSetEquipment", u.monitor.isEmpty() ? 0 : 1);
    }

    static Reply resetPassword(Map<String, String> p) {
        String mobile = arg(p, "mobile"), pwd = arg(p, "pwd");
        if (!codeOk(mobile, arg(p, "yzm"))) return status(2);
        User u = byMobile(mobile);
        if (u == null || pwd.isEmpty()) return status(1);
        u.password = pwd;
        codes.remove(mobile);
        return status(0);
    }

    static Reply setBianhao(Map<String, String> p) {
        User u = user(p);
        String number = arg(p, "bianhao");
        if (u == null) return status(1);
        if (!u.bianhao.isEmpty()) return status(3);
        String[] lens = lenses.get(number);
        if (lens == null) return status(2);
        for (User o : users.values()) if (number.equals(o.bianhao)) return status(1); // another patient's lens
        u.bianhao = number;
        return ok("ypdtel", lens[2], "ypdname", lens[1], "lensType", lens[3]);
    }

    static Reply setEquipment(Map<String, String> p) {
        User u = user(p);
        String serial = arg(p, "jiankongyiId");
        if (u == null) return status(1);
        if (!u.monitor.isEmpty()) return status(4);
        if (!monitors.contains(serial)) return status(2);
        for (User o : users.values()) if (serial.equals(o.monitor)) return status(3);
        u.monitor = serial;
        return status(0);
    }

    // ------------------------------------------------------------------------------------------ home, notices
    static Reply home(Map<String, String> p) {
        User u = user(p);
        if (u == null) return status(1);
        List<Msg> chat = chatOf(u.id);
        List<Appt> mine = new ArrayList<>();
        for (Appt a : appts) if (a.userId == u.id) mine.add(a);
        Map<String, Object> r = obj("status", chat.isEmpty() ? (mine.isEmpty() ? 4 : 2) : (mine.isEmpty() ? 3 : 0));
        if (!chat.isEmpty()) {
            Msg last = chat.get(chat.size() - 1);
            int unread = 0;
            for (Msg m : chat) if (!m.read) unread++;
            r.put("conversationRecord", obj("headImageUrl", last.head, "usernameStr", last.name,
                    "lastMessage", last.type == 0 ? last.content : new String[]{"", "[图片]", "[语音]", "[视频]"}[last.type],
                    "timeOfLastMessage", last.time, "countOfUnreadMessage", unread));
        }
        if (!mine.isEmpty()) { // the next appointment from today on, else the latest past one
            long today = day(0);
            Appt pick = null;
            for (Appt a : mine)
                if (pick == null || (a.date >= today ? pick.date < today || a.date < pick.date
                        : pick.date < today && a.date > pick.date)) pick = a;
            r.put("appointment_status", pick.status);
            r.put("recentReview", pick.date);
        }
        return json(r);
    }

    static Reply unreadNotice(Map<String, String> p) {
        User u = user(p);
        if (u != null) for (Notice n : notices) if (n.userId == u.id && !n.read) return status(0);
        return status(1);
    }

    static Reply noticeList(Map<String, String> p) {
        User u = user(p);
        List<Object> list = new ArrayList<>();
        if (u != null) for (Notice n : sorted(notices, Comparator.comparingLong((Notice n) -> -n.time)))
            if (n.userId == u.id)
                list.add(obj("noticeID", n.id, "noticeTitle", n.title, "noticeTime", n.time, "readed", n.read));
        return list.isEmpty() ? status(1) : ok("notices", list);
    }

    static Reply lookNotice(Map<String, String> p) {
        Notice n = findNotice(p);
        if (n == null) return html(404, "公告不存在", "<p>公告不存在或已删除。</p>");
        n.read = true;
        return html(200, n.title, "<p><small>" + date(n.time) + "</small></p><p>" + esc(n.content) + "</p>");
    }

    static Reply deleteNotice(Map<String, String> p) {
        Notice n = findNotice(p);
        if (n == null) return status(1);
        notices.remove(n);
        return status(0);
    }

    static Notice findNotice(Map<String, String> p) {
        User u = user(p);
        for (Notice n : notices)
            if (u != null && n.userId == u.id && String.valueOf(n.id).equals(arg(p, "noticeId"))) return n;
        return null;
    }

    // ------------------------------------------------------------------------------------------ chat
    static Reply messageRecord(Map<String, String> p) {
        User u = user(p);
        if (u == null) return status(1);
        List<Msg> chat = chatOf(u.id);
        int end = chat.size() - (num(arg(p, "page"), 1) - 1) * CHAT_PAGE; // page 1 is the newest
        if (end <= 0 || end > chat.size()) return status(1);
        List<Object> page = new ArrayList<>();
        for (Msg m : chat.subList(Math.max(0, end - CHAT_PAGE), end)) page.add(msgJson(m));
        return ok("messages", page);
    }

    static Reply sendMessage(Map<String, String> p, Map<String, Part> parts) {
        User u = users.get(num(arg(p, "fromID"), -1));
        int type = num(arg(p, "messageType"), -1);
        if (u == null || type < 0 || type > 3) return status(1);
        long time = num(arg(p, "messageTime"), now());
        Msg m;
        if (type == 0) {
            if (arg(p, "messageContent").isEmpty()) return status(1);
            m = message(u.id, String.valueOf(u.id), u.headImage, u.username, 0, time, arg(p, "messageContent"));
        } else {
            Part file = parts.get("file");
            if (file == null) return status(1);
            String name = store(file);
            m = message(u.id, String.valueOf(u.id), u.headImage, u.username, type, time, FILES + "/upload/" + name);
            m.fileName = name;
            m.thumb = type == 1 ? m.content : "";
            m.duration = arg(p, "duration");
            m.fileSize = arg(p, "fileSize").isEmpty() ? size(file.data().length) : arg(p, "fileSize");
        }
        m.read = true;
        // the clinic answers each message with one that quotes it; it stays unread until updateStatus
        String eye = "1".equals(arg(p, "eyeType")) ? "左眼" : "右眼";
        String quote = type == 0 ? "“" + m.content + "”"
                : new String[]{"", eye + "照片", "语音（" + m.duration + "）", eye + "视频"}[type] + " " + m.fileName;
        message(u.id, CLINIC_ID, CLINIC_HEAD, CLINIC_NAME, 0, Math.max(now(), time),
                "已收到您的" + (type == 0 ? "消息" : "") + quote + "，医生会尽快回复。");
        return ok("message", msgJson(m));
    }

    static Reply updateStatus(Map<String, String> p) {
        User u = user(p);
        if (u == null) return status(1);
        for (Msg m : messages) if (m.userId == u.id) m.read = true;
        return status(0);
    }

    static List<Msg> chatOf(int userId) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) if (m.userId == userId) list.add(m);
        return sorted(list, Comparator.comparingLong((Msg m) -> m.time)); // stable: sending order on ties
    }

    static Map<String, Object> msgJson(Msg m) {
        return obj("fromID", m.fromID, "headImageUrl", m.head, "username", m.name, "messageType", m.type,
                "messageTime", m.time, "messageContent", m.content, "duration", m.duration,
                "fileName", m.fileName, "thumbImage", m.thumb, "fileSize", m.fileSize);
    }

    // ------------------------------------------------------------------------------------------ news
    static Reply newsPage(Map<String, String> p) {
        User u = user(p);
        int uid = u == null ? -1 : u.id, page = num(arg(p, "page"), 1);
        List<News> all = sorted(news, Comparator.comparingLong((News n) -> -n.time));
        int from = (page - 1) * NEWS_PAGE;
        if (page < 1 || from >= all.size()) return status(1);
        List<Object> list = new ArrayList<>(), ads = new ArrayList<>();
        for (News n : all.subList(from, Math.min(all.size(), from + NEWS_PAGE))) list.add(newsJson(n, uid));
        Map<String, Object> r = obj("status", 0, "newsArray", list);
        if (page == 1) {
            for (News n : all) if (n.ad) ads.add(newsJson(n, uid));
            r.put("scrollAdArray", ads);
        }
        return json(r);
    }

    static Reply addFav(Map<String, String> p) {
        User u = user(p);
        News n = findNews(arg(p, "newsId"));
        if (u == null || n == null) return status(1);
        if ("0".equals(arg(p, "optType"))) n.fans.add(u.id);
        else if ("1".equals(arg(p, "optType"))) n.fans.remove(u.id);
        else return status(1);
        return status(0);
    }

    static Reply getFav(Map<String, String> p) {
        User u = user(p);
        List<Object> list = new ArrayList<>();
        if (u != null) for (News n : news) if (n.fans.contains(u.id)) list.add(newsJson(n, u.id));
        return list.isEmpty() ? status(1) : ok("collectionsArray", list);
    }

    static Reply share(Map<String, String> p) {
        News n = findNews(arg(p, "newsId"));
        if (n == null) return status(1);
        n.shares++;
        return status(0);
    }

    static News findNews(String id) {
        for (News n : news) if (String.valueOf(n.id).equals(id)) return n;
        return null;
    }

    static Map<String, Object> newsJson(News n, int uid) {
        return obj("newsId", n.id, "title", n.title, "pictureUrlStr", FILES + "/img/news" + n.id + ".png",
                "urlStr", "http://news.example/news/" + n.id + ".html", "time", n.time, "descriptionStr", n.desc,
                "shareNum", n.shares, "collectionNum", n.collections + n.fans.size(),
                "isCollection", n.fans.contains(uid) ? 0 : 1); // 0 means collected by this user
    }

    static Reply article(News n) {
        return html(200, n.title, "<p><small>" + date(n.time) + "</small></p><p><img src=\"" + FILES + "/img/news"
                + n.id + ".png\" width=\"100%\"></p><p>" + esc(n.desc) + "</p>");
    }

    // ------------------------------------------------------------------------------------------ reviews
    static Reply reviewList(Map<String, String> p) {
        User u = user(p);
        List<Object> list = new ArrayList<>();
        if (u != null) for (Review v : sorted(reviews, Comparator.comparingLong((Review v) -> -v.date)))
            if (v.userId == u.id)
                list.add(obj("reviewDate", v.date, "leftEyeDegree", v.left, "corneaCondition_left", v.leftCornea,
                        "rightEyeDegree", v.right, "corneaCondition_right", v.rightCornea,
                        "contentOfAdvice", v.advice));
        return list.isEmpty() ? status(1) : ok("reviewList", list);
    }

    static Reply appointmentList(Map<String, String> p) {
        User u = user(p);
        List<Object> normal = new ArrayList<>(), own = new ArrayList<>();
        if (u != null) for (Appt a : sorted(appts, Comparator.comparingLong((Appt a) -> a.date)))
            if (a.userId == u.id) (a.regular ? normal : own).add(obj("id", a.id, "date", a.date, "status", a.status));
        if (normal.isEmpty() && own.isEmpty()) return status(1);
        return ok("normalReview", normal, "unNormalReview", own);
    }

    static Reply updateReview(Map<String, String> p) {
        User u = user(p);
        if (u == null) return status(1);
        if ("0".equals(arg(p, "operationType"))) {
            long date = num(arg(p, "reviewDate"), -1L);
            if (date <= 0) return status(1);
            appointment(u.id, date, 4, false); // a new appointment is under review
            return status(0);
        }
        if ("1".equals(arg(p, "operationType")))
            for (Appt a : appts)
                if (a.userId == u.id && !a.regular && String.valueOf(a.id).equals(arg(p, "appointmentId"))) {
                    appts.remove(a);
                    return status(0);
                }
        return status(1);
    }

    // ------------------------------------------------------------------------------------------ profile, settings
    static Reply feedback(Map<String, String> p) {
        String text = arg(p, "feedbackContent").trim();
        if (text.isEmpty()) return status(1);
        feedback.add(arg(p, "userId") + ": " + text);
        System.out.println("Feedback from user " + arg(p, "userId") + ": " + text);
        return status(0);
    }

    static Reply uploadHeadImage(Map<String, String> p, Map<String, Part> parts) {
        User u = user(p);
        Part file = parts.get("file");
        if (u == null || file == null) return status(1);
        u.headImage = FILES + "/upload/" + store(file);
        return ok("headImage", u.headImage);
    }

    static Reply changeBirthday(Map<String, String> p) {
        User u = user(p);
        if (u == null) return status(1);
        try {
            u.birthday = LocalDate.parse(arg(p, "birthday").trim(), DateTimeFormatter.ofPattern("yyyy年M月d日"))
                    .atStartOfDay(ZONE).toEpochSecond();
        } catch (RuntimeException e) {
            return status(1);
        }
        return ok("birthday", u.birthday);
    }

    static Reply changeSex(Map<String, String> p) {
        User u = user(p);
        int sex = num(arg(p, "sex"), 0);
        if (u == null || (sex != 1 && sex != 2)) return status(1);
        u.sex = sex;
        return ok("sex", sex);
    }

    static Reply changePhone(Map<String, String> p) {
        User u = user(p);
        String mobile = arg(p, "phoneNumber").trim();
        if (u == null || !mobile.matches("\\d{11}") || byMobile(mobile) != null) return status(1);
        u.mobile = mobile;
        return ok("phoneNumber", mobile);
    }

    static Reply page(String id) {
        for (String[] pg : PAGES) if (pg[0].equals(id)) return html(200, pg[1], pg[2]);
        return html(404, "未找到", "<p>页面不存在。</p>");
    }

    static Reply newVersion(Map<String, String> p) {
        if (!APP_ID.equals(arg(p, "appid"))) return status(1);
        return ok("new_version", NEW_VERSION, "fileName", APK_NAME, "beizhu", UPDATE_NOTE);
    }

    static Reply checkOrder(Map<String, String> p) {
        String[] lens = lenses.get(arg(p, "bianhao").trim());
        if (lens == null) return status(1);
        String result = "编号：" + lens[0] + "<br>名称：" + lens[3] + "<br>日期：" + lens[4];
        return ok("result", URLEncoder.encode(result, StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------ helpers
    static String arg(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }
    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
    }

    static long num(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return def; }
    }

    static User user(Map<String, String> p) { return users.get(num(arg(p, "userId"), -1)); }

    static User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    static String lensField(User u, int i) {
        String[] lens = lenses.get(u.bianhao);
        return lens == null ? "" : lens[i];
    }

    static boolean codeOk(String mobile, String code) { return !code.isEmpty() && code.equals(codes.get(mobile)); }
    static long now() { return System.currentTimeMillis() / 1000; }

    static long day(int fromToday) { // local midnight, in seconds
        return LocalDate.now().plusDays(fromToday).atStartOfDay(ZONE).toEpochSecond();
    }

    static String date(long seconds) { return Instant.ofEpochSecond(seconds).atZone(ZONE).toLocalDate().toString(); }

    static String size(long bytes) {
        return bytes < 1048576 ? String.format("%.1fKB", bytes / 1024.0) : String.format("%.1fMB", bytes / 1048576.0);
    }

    static <T> List<T> sorted(Collection<T> c, Comparator<T> order) {
        List<T> list = new ArrayList<>(c);
        list.sort(order);
        return list;
    }

    /** Keeps an uploaded file and returns the name it is served under (/upload/<name>). */
    static String store(Part part) {
        String base = part.fileName().replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (++fileSeq) + "_" + (base.isEmpty() ? "file" : base);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "amr", "audio/amr",
                "aac", "audio/aac", "m4a", "audio/mp4", "mp3", "audio/mpeg", "mp4", "video/mp4", "3gp", "video/3gpp")
                .getOrDefault(ext, part.type() == null ? "application/octet-stream" : part.type());
        files.put("/upload/" + name, new Blob(type, part.data()));
        return name;
    }

    // ------------------------------------------------------------------------------------------ JSON, HTML
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply ok(Object... kv) {
        Map<String, Object> m = obj("status", 0);
        m.putAll(obj(kv));
        return json(m);
    }

    static Reply status(int status) { return json(obj("status", status)); }

    static Reply json(Map<String, Object> m) {
        StringBuilder sb = new StringBuilder();
        write(sb, m);
        return new Reply(200, "application/json;charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                write(sb.append(sep), String.valueOf(e.getKey()));
                write(sb.append(':'), e.getValue());
                sep = ",";
            }
            sb.append(m.isEmpty() ? "{}" : "}");
        } else if (o instanceof Collection<?> c) {
            String sep = "[";
            for (Object item : c) {
                write(sb.append(sep), item);
                sep = ",";
            }
            sb.append(c.isEmpty() ? "[]" : "]");
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    static Reply html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
                + "</h3>" + body + "</body></html>";
        return new Reply(code, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------------------------------ request parsing
    static void parseForm(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: string fields into p, file parts (those with a filename) into parts, bytes intact. */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> p, Map<String, Part> parts) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] dash = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, dash, 0);
        while (pos >= 0) {
            int start = pos + dash.length; // after "--boundary": "--" closes, else CRLF and the part's headers
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start + 2, headEnd - start - 2, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = header(headers, ";\\s*name=\"([^\"]*)\"");
            String file = header(headers, ";\\s*filename=\"([^\"]*)\"");
            if (name != null && file != null)
                parts.put(name, new Part(file, header(headers, "(?im)^content-type:\\s*(\\S+)"), data));
            else if (name != null) p.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next + 2;
        }
    }

    static String header(String headers, String regex) {
        Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------ generated files
    /** A plain placeholder picture: one solid shape in its colour on a light ground. */
    static byte[] image(int w, int h, int rgb, boolean circle, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb));
        int d = Math.min(w, h) * 3 / 4;
        if (circle) g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        else g.fillRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** The demo video: an MP4 holding one Motion-JPEG frame per colour, one second each. */
    static byte[] mp4(int w, int h, int... colours) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        List<byte[]> sizes = new ArrayList<>();
        for (int c : colours) {
            byte[] jpg = image(w, h, c, true, "jpg");
            frames.writeBytes(jpg);
            sizes.add(ints(jpg.length));
        }
        int n = colours.length, dur = 1000 * n;
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isommp41".getBytes());
        byte[] esds = box("esds", ints(0), bytes(3, 21), shorts(1), bytes(0, 4, 13, 0x6C, 0x11, 0, 0, 0), ints(0, 0),
                bytes(6, 1, 2));
        byte[] mp4v = box("mp4v", bytes(0, 0, 0, 0, 0, 0), shorts(1, 0, 0), ints(0, 0, 0), shorts(w, h),
                ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(0x18, 0xFFFF), esds);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4v), box("stts", ints(0, 1, n, 1000)),
                box("stsc", ints(0, 1, 1, n, 1)), box("stsz", ints(0, 0, n), concat(sizes)),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", ints(1), shorts(0, 0, 0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, dur), shorts(0x55C4, 0)),
                box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0), "VideoHandler\0".getBytes()), minf);
        byte[] trak = box("trak", box("tkhd", ints(3, 0, 0, 1, 0, dur, 0, 0), shorts(0, 0, 0, 0), matrix,
                ints(w << 16, h << 16)), mdia);
        byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, dur, 0x10000), shorts(0x100, 0), ints(0, 0),
                matrix, ints(0, 0, 0, 0, 0, 0, 2)), trak);
        return concat(List.of(ftyp, box("mdat", frames.toByteArray()), moov));
    }

    /** The update package: an archive holding the version's release note (no signed build can be had here). */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("RELEASE.txt"));
            zip.write(("version " + NEW_VERSION + "\n" + UPDATE_NOTE + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    static byte[] box(String type, byte[]... parts) {
        List<byte[]> all = new ArrayList<>();
        int size = 8;
        for (byte[] b : parts) size += b.length;
        all.add(ints(size));
        all.add(type.getBytes(StandardCharsets.ISO_8859_1));
        all.addAll(List.of(parts));
        return concat(all);
    }

    static byte[] ints(int... v) { return bigEndian(4, v); }
    static byte[] shorts(int... v) { return bigEndian(2, v); }
    static byte[] bytes(int... v) { return bigEndian(1, v); }

    static byte[] bigEndian(int width, int... v) {
        byte[] b = new byte[v.length * width];
        for (int i = 0; i < v.length; i++)
            for (int k = 0; k < width; k++) b[i * width + k] = (byte) (v[i] >>> (8 * (width - 1 - k)));
        return b;
    }

    static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) out.writeBytes(b);
        return out.toByteArray();
    }
}
