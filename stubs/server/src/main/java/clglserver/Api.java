// Stand-in for the company's web service, which is not available: every remote method of the clgl
// app (form fields method, p0..pn on POST /android/2.0/<Target>.ashx), answered from the H2 data.
package clglserver;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Api {
    /** method:targets it may arrive on; anything else is answered with HTTP 404. */
    static final Map<String, Set<String>> ROUTES = new HashMap<>();
    static {
        for (String r : ("validUser:validUser GetRoleName:validUser GetSwtichUsers:GetSwitchUser GetMainJh:GetMainJhList"
                + " CzJh:GetMainJhInfo GetJihua:GetJhList,Jihua GetJihuaForSearch:GetJhList GetJihuaInfo:GetJhInfo Cz:GetJhInfo"
                + " GetYanshou:yanshou GetYanShouInfo:yanshou GetYanshoulist:yanshou GetYanShouInfoDetail:yanshou,GetYsInfo"
                + " GetYanshouList:GetYslist GetXunjia:xunjia GetXjInfo:xunjia XjCz:xunjia GetXj:GetXjList"
                + " GetXjInfoDetail:GetXjInfo CzXjInfo:GetXjInfo GetZyFl:GetZyFl GetClbyZyLb:GetFFCl,GetYsCl GetYsDw:GetYsDw"
                + " GetYsDwDatalately:GetYsDw GetFFJh:GetYsJhDetail GetLyDw:GetLyDw fafang:AddFFCl GetFF:GetFFList"
                + " GetFFInfo:GetFFInfo GetKucun:kucun GetClInfo:kucun GetClCount:kucun isUpdate:GetVersion").split(" ")) {
            String[] a = r.split(":");
            ROUTES.put(a[0], Set.of(a[1].split(",")));
        }
    }
    static final String NO = "无权限！";
    static final String CL = "c.clmc \"Clmc\", c.clggdm \"Clggdm\", c.clggsm \"Clggsm\"";
    static final String JC = " FROM jh j JOIN material c ON c.clbm = j.clbm";
    static final String FILTER = " AND (? = '0' OR c.zybm = ?) AND (? = '0' OR c.lbbm = ?) AND c.clmc LIKE ?";
    static final String MAINJH = "SELECT m.id \"MainJhId\", m.bzsj \"CreateDate\", m.shr \"Shr\", m.pzr \"Pzr\", u.xm \"Username\""
            + " FROM mainjh m JOIN users u ON u.id = m.bzr WHERE m.gcbm = ?";
    static final String ITEMS = "SELECT " + CL + ", c.jldw \"Jldw\", j.sll \"Sll\", j.sybw \"Sybw\", j.cbbm \"Cbbm\", c.zljsbz \"Zljsbz\""
            + JC + " WHERE j.mainjhid = ? AND j.gcbm = ? ORDER BY j.id";
    static final String JH = "SELECT j.id \"JhId\", " + CL + ", j.rq \"Rq\", j.shr \"Shrid\", j.pzr \"Pzrid\", u.xm \"Username\","
            + " j.mainjhid \"MainJhId\"" + JC + " JOIN users u ON u.id = j.bzr WHERE j.gcbm = ?";
    static final String JHTEXT = "SELECT j.id, j.rq, j.shr, j.pzr, j.jhbh || ' ' || c.clmc || c.clggdm || c.clggsm, j.status"
            + JC + " WHERE j.gcbm = ?";
    static final String JHINFO = "SELECT j.jhbh \"Jhbh\", p.gcmc \"Gcmc\", c.clmc \"Clmc\", c.clbm \"Clbm\", j.rq \"Bzrq\","
            + " j.pzrq \"Pzrq\", c.jldw \"Jldw\", j.sll \"Sll\", j.sybw \"Sybw\", " + nm("j.bzr", "") + " \"Bzrid\", "
            + nm("j.shr", "0") + " \"Shrid\", " + nm("j.pzr", "0") + " \"Pzrid\", c.clggdm \"Clggdm\", c.clggsm \"Clggsm\","
            + " j.shrq \"Shrq\", c.zljsbz \"Zljsbz\"" + JC + " JOIN project p ON p.gcbm = j.gcbm WHERE j.id = ? AND j.gcbm = ?";
    static final String YSJH = "SELECT j.jhbh \"jhbh\", j.rq \"bzrq\", c.clmc \"clmc\", COALESCE(x.id, 0) \"xjid\","
            + " c.clggdm \"Clggdm\", c.clggsm \"Clggsm\", CASE j.status WHEN 0 THEN '未达' WHEN 1 THEN '已达未完成'"
            + " ELSE '已达已完成' END \"Status\"" + JC + " LEFT JOIN xunjia x ON x.jhid = j.id WHERE j.gcbm = ? AND j.pzr <> 0";
    static final String YSINFO = "SELECT j.jhbh \"Jhbh\", c.clmc \"Clmc\", x.jzjg \"Jzjg\", x.xj \"Xjjg\", j.sll \"Jhsl\","
            + " j.yssl \"Yssl\", j.sybw \"Sybw\", c.clggdm \"Clggdm\", c.clggsm \"Clggsm\", c.zljsbz \"Zljsbz\", c.jldw \"Jldw\","
            + " j.status \"Status\"" + JC + " LEFT JOIN xunjia x ON x.jhid = j.id WHERE j.jhbh = ? AND j.gcbm = ?";
    static final String YSREC = "SELECT y.id \"Ysid\", y.yssl \"Yssl\", y.yssj \"Bzrq\", " + nm("y.ysr", "") + " \"Ysrid\""
            + " FROM ys y JOIN jh j ON j.id = y.jhid WHERE j.jhbh = ? AND j.gcbm = ?";
    static final String YSDETAIL = "SELECT d.dwmc \"dwmc\", y.yssl \"yssl\", y.czzjbh \"czzjbh\", y.chehao \"chehao\","
            + " y.songhuoren \"songhuoren\", y.beizhu \"beizhu\", y.dd \"DD\", y.sccj \"sccj\", y.picihao \"picihao\","
            + " y.img1 \"img1\", y.img2 \"img2\" FROM ys y LEFT JOIN gydw d ON d.id = y.dwid WHERE y.id = ?";
    static final String YC = " FROM ys y JOIN jh j ON j.id = y.jhid JOIN material c ON c.clbm = j.clbm LEFT JOIN gydw d ON d.id = y.dwid";
    static final String YSLIST = "SELECT y.ysbh \"Ysbh\", y.yssj \"Yssj\", " + CL + ", d.dwbm \"GyDwbm\", y.id \"YsDetailId\""
            + YC + " WHERE y.gcbm = ?";
    static final String PRICE = "SELECT y.id \"XjId\", " + CL + ", y.yssj \"Yssj\", y.txr \"TxrId\", y.pzr \"PzrId\", y.ysbh \"Ysbh\""
            + YC + " WHERE y.gcbm = ?";
    static final String PRICEINFO = "SELECT c.clmc \"Clmc\", c.jldw \"Jldw\", y.yssl \"Yssl\", y.xjjg \"Xjjg\", "
            + nm("y.txr", "") + " \"TxrId\", y.txsj \"Txsj\", " + nm("y.pzr", "") + " \"PzrId\", y.pzsj \"PzSj\","
            + " c.clggdm \"Clggdm\", c.clggsm \"Clggsm\", d.dwmc \"Dwmc\", y.czzjbh \"Czzjbh\", y.sccj \"Sccj\","
            + " y.picihao \"Picihao\", y.chehao \"Chehao\", y.songhuoren \"Songhuoren\", y.beizhu \"Beizhu\", "
            + nm("y.ysr", "") + " \"Ysr\", y.yssj \"Yssj\"" + YC + " WHERE y.ysbh = ? AND y.gcbm = ?";
    static final String XC = " FROM xunjia x JOIN jh j ON j.id = x.jhid JOIN material c ON c.clbm = j.clbm";
    static final String XJLIST = "SELECT x.id \"Xjid\", x.bzrq \"Bzrq\", x.pzr \"Pzrid\", j.status \"Status\", j.jhbh \"Jhbh\", "
            + CL + XC + " WHERE j.gcbm = ?";
    static final String XJINFO = "SELECT j.jhbh \"Jhbh\", c.clbm \"Clbm\", c.clmc \"Clmc\", j.sll \"Sl\", c.jldw \"Jldw\","
            + " x.gydw \"Gydw\", c.kzlx \"Kzlx\", x.xj \"Xj\", x.jzjg \"Jzjg\", " + nm("x.pzr", "") + " \"Pzrid\","
            + " x.bzrq \"Bzrq\", c.clggsm \"Clsm\", c.clggdm \"Clgg\", c.zljsbz \"Zljsbz\", j.status \"Status\","
            + " x.jzjlx \"Jzjlx\"" + XC + " WHERE x.id = ? AND j.gcbm = ?";
    static final String FFCL = "SELECT c.clid \"ClId\", c.clmc \"Clmc\", c.clbm \"Clbm\", c.clggdm \"Clggdm\", c.clggsm \"Clggsm\","
            + " k.sl \"Sl\" FROM kucun k JOIN material c ON c.clbm = k.clbm WHERE k.gcbm = ? AND k.sl > 0" + FILTER;
    static final String YSCL = "SELECT j.id \"ClId\", " + CL + ", j.sll \"Jhsl\", j.yssl \"Yssl\", c.jldw \"Jldw\"" + JC
            + " WHERE j.gcbm = ? AND j.pzr <> 0 AND j.yssl < j.sll" + FILTER;
    static final String FFJH = "SELECT j.cbbm \"Cbbm\", j.sybw \"Sybw\", j.sll \"Sll\", j.rq \"Rq\", " + nm("j.bzr", "")
            + " \"Bzr\", j.jhbh \"Jhbh\", j.ffsl \"FFsl\" FROM jh j WHERE j.gcbm = ? AND j.clbm = ? AND j.pzr <> 0 ORDER BY j.id";
    static final String FF = "SELECT f.id \"FFId\", c.clmc \"Clmc\", f.lyrname \"Lyrname\", c.clggdm \"Clggdm\","
            + " c.clggsm \"Clggsm\", f.lysj \"Lysj\", f.cbbm \"Cbbm\", f.lyid \"LyId\" FROM ff f JOIN material c ON c.clbm = f.clbm"
            + " WHERE f.gcbm = ?";
    static final String FFINFO = "SELECT f.ffbh \"Ffbh\", f.clbm \"Clbm\", c.clmc \"Clmc\", " + nm("f.flr", "") + " \"Flr\","
            + " f.lysl \"Lysl\", l.lydwmc \"Lydwmc\", f.lyrname \"Lyrname\", f.lysj \"Lysj\", c.clggdm \"Clggdm\","
            + " c.clggsm \"Clggsm\", f.jhbh \"Jhbh\", c.zljsbz \"Zljsbz\" FROM ff f JOIN material c ON c.clbm = f.clbm"
            + " LEFT JOIN lydw l ON l.id = f.lyid WHERE f.id = ?";
    static final String KC = "SELECT k.id \"Kcid\", c.clmc \"Clmc\", k.sl \"Sl\", k.ysid \"Ysid\", c.clggdm \"Clggdm\","
            + " c.clggsm \"Clggsm\", k.jhbh \"Jhbh\" FROM kucun k JOIN material c ON c.clbm = k.clbm WHERE k.gcbm = ?";
    static final String CLINFO = "SELECT c.zljsbz \"Zljsbz\", k.jhbh \"Jhbh\", c.clmc \"Clmc\", p.gcmc \"Gcmc\", z.zymc \"Zymc\","
            + " c.clzlmc \"Clzlmc\", c.kzlx \"Clkzlx\", c.clggdm \"Clggdm\", c.clggsm \"Clggsm\", c.jldw \"Jldw\", c.jylx \"Jylx\""
            + " FROM kucun k JOIN material c ON c.clbm = k.clbm JOIN project p ON p.gcbm = k.gcbm"
            + " LEFT JOIN major z ON z.zybm = c.zybm WHERE k.id = ?";

    final Connection c;
    final Path dir;

    Api(Connection c, Path dir) {
        this.c = c;
        this.dir = dir;
    }

    /** The reply text, or null (HTTP 404) for an unknown method, target or argument count. */
    String call(String target, Map<String, String> f) throws Exception {
        String m = f.get("method");
        if (m == null || !ROUTES.getOrDefault(m, Set.of()).contains(target)) return null;
        List<String> p = new ArrayList<>();
        while (f.containsKey("p" + p.size())) p.add(f.get("p" + p.size()));
        String[] a = p.toArray(new String[0]);
        Map<String, Object> u = user(a.length > 0 ? a[0] : "");
        String g = (String) u.get("GCBM");
        switch (m + "/" + a.length) {
            case "validUser/2": {
                Map<String, Object> r = row("SELECT roleid, gcbm, person FROM users WHERE username = ? AND pwd = ?", a[0], a[1]);
                return r == null ? "-2" : r.get("ROLEID") + "," + r.get("GCBM") + "," + r.get("PERSON");
            }
            case "GetRoleName/1": return String.valueOf(u.get("ROLEID"));
            case "GetSwtichUsers/1":
                return json(q("SELECT id \"UserId\", username \"Username\", gcbm \"Gcbm\", roleid \"RoleId\" FROM users"
                        + " WHERE person = ? ORDER BY id", u.get("PERSON")));
            case "GetMainJh/2": return pg(MAINJH, "m.id", lng(a[1]), null, null, g);
            case "GetMainJh/3": return pg(MAINJH, "m.id", null, a[1], a[2], g);
            case "CzJh/3": return czJh(u, lng(a[1]), a[2]);
            case "GetJihua/2": case "GetJihua/3": {
                boolean text = target.equals("Jihua");
                List<Map<String, Object>> r = rows(text ? JHTEXT : JH, "j.id", a.length == 2 ? lng(a[1]) : null,
                        a[1], a.length == 3 ? a[2] : null, g);
                if (!text) return json(r);
                StringBuilder b = new StringBuilder();
                for (Map<String, Object> row : r) {
                    if (b.length() > 0) b.append('&');
                    b.append(String.join("|", row.values().stream().map(Api::str).toArray(String[]::new)));
                }
                return b.toString();
            }
            case "GetJihuaForSearch/3": return pg(JH + " AND c.clmc LIKE ?", "j.id", lng(a[1]), null, null, g, like(a[2]));
            case "GetJihuaForSearch/4": return pg(JH + " AND c.clmc LIKE ?", "j.id", null, a[1], a[2], g, like(a[3]));
            case "GetJihuaInfo/2": return obj(row(JHINFO, lng(a[1]), g));
            case "Cz/3": return cz(u, lng(a[1]), a[2]);
            case "GetYanshou/2": return "{\"list\":" + pg(YSJH, "j.rq", a[1], null, null, g) + "}";
            case "GetYanshou/4": return "{\"list\":" + pg(YSJH, "j.rq", null, a[2], a[3], g) + "}";
            case "GetYanShouInfo/2": {
                Map<String, Object> info = row(YSINFO, a[1], g);
                if (info == null) return "0";
                info.put("RoleName", u.get("RN"));
                return "{\"Info\":" + json(info) + ",\"List\":" + pg(YSREC, "y.yssj", null, "1", "25", a[1], g) + "}";
            }
            case "GetYanshoulist/3": return "{\"list\":" + pg(YSREC, "y.yssj", a[1], null, null, a[2], g) + "}";
            case "GetYanshoulist/5": return "{\"list\":" + pg(YSREC, "y.yssj", null, a[3], a[4], a[2], g) + "}";
            case "GetYanShouInfoDetail/1": return obj(row(YSDETAIL, lng(a[0])));
            case "GetYanshouList/2": return pg(YSLIST, "y.id", lng(a[1]), null, null, g);
            case "GetYanshouList/4": return pg(YSLIST, "y.id", null, a[2], a[3], g);
            case "GetXunjia/2": return pg(XJLIST, "x.bzrq", a[1], null, null, g);
            case "GetXunjia/3": return pg(XJLIST, "x.bzrq", null, a[1], a[2], g);
            case "GetXjInfo/2": {
                Map<String, Object> r = row(XJINFO, lng(a[1]), g);
                if (r != null) r.put("RoleName", u.get("RN"));
                return obj(r);
            }
            case "XjCz/4": return xjCz(u, lng(a[1]), a[2], a[3]);
            case "GetXj/2": return pg(PRICE, "y.id", lng(a[1]), null, null, g);
            case "GetXj/3": return pg(PRICE, "y.id", null, a[1], a[2], g);
            case "GetXjInfoDetail/2": {
                List<Map<String, Object>> r = q(PRICEINFO, a[1], g);
                return r.isEmpty() ? "0" : json(r);
            }
            case "CzXjInfo/4": return czXjInfo(u, a[1], a[2], a[3]);
            case "GetZyFl/2": return json(q("SELECT zybm \"Zybm\", zymc \"Zymc\" FROM major ORDER BY zybm"));
            case "GetZyFl/3": return json(q("SELECT lbmc \"Lbmc\", lbbm \"Lbbm\" FROM category WHERE zybm = ? ORDER BY lbbm", a[2]));
            case "GetClbyZyLb/6":
                return target.equals("GetFFCl") ? pg(FFCL, "k.id", null, a[4], a[5], g, a[1], a[1], a[2], a[2], like(a[3]))
                        : pg(YSCL, "j.id", null, a[4], a[5], g, a[1], a[1], a[2], a[2], like(a[3]));
            case "GetYsDw/2": return json(q("SELECT id \"dwid\", dwmc \"Dwmc\" FROM gydw WHERE dwmc LIKE ? ORDER BY id", like(a[1])));
            case "GetYsDwDatalately/3":
                return json(q("SELECT d.id \"dwid\", d.dwmc \"Dwmc\" FROM gydw d JOIN (SELECT dwid, MAX(yssj) t FROM ys"
                        + " WHERE ysr = ? GROUP BY dwid) r ON r.dwid = d.id WHERE d.dwmc LIKE ? ORDER BY r.t DESC", u.get("ID"), like(a[1])));
            case "GetFFJh/2": return json(q(FFJH, g, a[1]));
            case "GetLyDw/2":
                return json(q("SELECT id \"LyId\", lydwbm \"Lydwbm\", lydwmc \"Lydwmc\" FROM lydw WHERE gcbm = ? AND lydwmc LIKE ?"
                        + " ORDER BY id", g, like(a[1])));
            case "fafang/9": return fafang(u, a);
            case "GetFF/2": return pg(FF, "f.id", lng(a[1]), null, null, g);
            case "GetFF/3": return pg(FF, "f.id", null, a[1], a[2], g);
            case "GetFFInfo/1": {
                List<Map<String, Object>> r = q(FFINFO, lng(a[0]));
                return r.isEmpty() ? "0" : json(r);
            }
            case "GetKucun/2": return pg(KC, "k.id", lng(a[1]), null, null, g);
            case "GetKucun/3": return pg(KC, "k.id", null, a[1], a[2], g);
            case "GetClInfo/1": return obj(row(CLINFO, lng(a[0])));
            case "GetClCount/1": case "GetClCount/2":
                return ((Number) val("SELECT COUNT(*) FROM kucun WHERE gcbm = ? AND sl > 0 AND (? = '' OR clbm = ?)", g,
                        a.length == 2 ? a[1] : "", a.length == 2 ? a[1] : "")).intValue() > 0 ? "1" : "0";
            case "isUpdate/0": return str(val("SELECT v FROM setting WHERE k = 'version'"));
            default: return null;
        }
    }

    /** Main plan: 3 header, 4 items, 5 approval steps, 1 review (总工) or approve (项目经理). */
    String czJh(Map<String, Object> u, long id, String mode) throws SQLException {
        String g = (String) u.get("GCBM");
        int role = (int) u.get("ROLEID"), uid = (int) u.get("ID");
        if (mode.equals("4")) return json(q(ITEMS, id, g));
        Map<String, Object> m = row("SELECT m.*, u.xm FROM mainjh m JOIN users u ON u.id = m.bzr WHERE m.id = ? AND m.gcbm = ?", id, g);
        if (m == null) return "0";
        int shr = (int) m.get("SHR"), pzr = (int) m.get("PZR");
        switch (mode) {
            case "3": return json(map("Bzr", m.get("XM"), "Bzsj", m.get("BZSJ")));
            case "5": {
                List<Object> res = List.of(step(shr, m.get("SHSJ"), g, 3), step(pzr, m.get("PZSJ"), g, 2));
                boolean may = role == 3 && shr == 0 || role == 2 && shr != 0 && pzr == 0;
                return json(map("res", res, "ishow", may ? "1" : "0"));
            }
            case "1":
                if (role == 3 && shr == 0) {
                    upd("UPDATE mainjh SET shr = ?, shsj = ? WHERE id = ?", uid, now(), id);
                    upd("UPDATE jh SET shr = ?, shrq = ? WHERE mainjhid = ? AND shr = 0", uid, now(), id);
                    return "1";
                }
                if (role == 2 && shr != 0 && pzr == 0) {
                    upd("UPDATE mainjh SET pzr = ?, pzsj = ? WHERE id = ?", uid, now(), id);
                    upd("UPDATE jh SET pzr = ?, pzrq = ? WHERE mainjhid = ? AND pzr = 0", uid, now(), id);
                    inquiry("mainjhid", id);
                    return "2";
                }
                return "0";
            default: return "0";
        }
    }

    Map<String, Object> step(int who, Object when, String g, int role) throws SQLException {
        return map("CreateDate", who == 0 ? "" : when, "Username", who == 0 ? "" : val("SELECT xm FROM users WHERE id = ?", who),
                "NoUsername", who == 0 ? val("SELECT LISTAGG(xm, ',') FROM users WHERE gcbm = ? AND roleid = ?", g, role) : "");
    }

    /** Plan line: op 1 review (总工), op 2 approve (项目经理); "0" when not allowed. */
    String cz(Map<String, Object> u, long id, String op) throws SQLException {
        int role = (int) u.get("ROLEID"), uid = (int) u.get("ID");
        Map<String, Object> j = row("SELECT shr, pzr FROM jh WHERE id = ? AND gcbm = ?", id, u.get("GCBM"));
        if (j == null) return "0";
        int shr = (int) j.get("SHR"), pzr = (int) j.get("PZR");
        if (op.equals("1") && role == 3 && shr == 0) {
            upd("UPDATE jh SET shr = ?, shrq = ? WHERE id = ?", uid, now(), id);
            return "1";
        }
        if (op.equals("2") && role == 2 && pzr == 0) {
            upd("UPDATE jh SET pzr = ?, pzrq = ? WHERE id = ?", uid, now(), id);
            inquiry("id", id);
            return "2";
        }
        return "0";
    }

    /** An approved plan line gets its (empty) inquiry, id 100 + JhId. */
    void inquiry(String col, long id) throws SQLException {
        upd("INSERT INTO xunjia SELECT 100 + id, id, ?, '', NULL, NULL, '否', 0 FROM jh WHERE " + col + " = ?"
                + " AND id NOT IN (SELECT jhid FROM xunjia)", now(), id);
    }

    /** Inquiry: 1 inquiry price (材料主管), 2/5 base price settled/pending (总工, 经济师), 3 arrival status
     *  (材料主管), 4 approve (项目经理). */
    String xjCz(Map<String, Object> u, long id, String op, String v) throws SQLException {
        int role = (int) u.get("ROLEID");
        Map<String, Object> x = row("SELECT x.jhid, x.pzr, x.xj, c.kzlx" + XC + " WHERE x.id = ? AND j.gcbm = ?", id, u.get("GCBM"));
        if (x == null) return "询价单不存在！";
        boolean done = (int) x.get("PZR") != 0;
        BigDecimal d = dec(v);
        switch (op) {
            case "1":
                if (role != 4) return NO;
                if (done) return "询价单已批准，不能修改！";
                if (d == null || d.signum() < 0) return "价格格式错误！";
                upd("UPDATE xunjia SET xj = ? WHERE id = ?", d, id);
                return "1";
            case "2": case "5":
                if (role != 3 && role != 9) return NO;
                if (done) return "询价单已批准，不能修改！";
                if ("总价材料".equals(x.get("KZLX"))) return "总价材料不能修改基准价格！";
                if (d == null || d.signum() < 0) return "价格格式错误！";
                upd("UPDATE xunjia SET jzjg = ?, jzjlx = ? WHERE id = ?", d, op.equals("5") ? "是" : "否", id);
                return "2";
            case "3":
                if (role != 4) return NO;
                if (!v.matches("[012]")) return "货达状态错误！";
                upd("UPDATE jh SET status = ? WHERE id = ?", Integer.parseInt(v), x.get("JHID"));
                return "3";
            case "4":
                if (role != 2) return NO;
                if (done) return "询价单已批准！";
                if (x.get("XJ") == null) return "尚未询价，不能批准！";
                upd("UPDATE xunjia SET pzr = ? WHERE id = ?", u.get("ID"), id);
                return "4";
            default: return "操作无效！";
        }
    }

    /** Price check of an acceptance record: op 1 save the price (材料主管), op 2 approve (项目经理). */
    String czXjInfo(Map<String, Object> u, String ysbh, String op, String price) throws SQLException {
        int role = (int) u.get("ROLEID");
        Map<String, Object> y = row("SELECT id, xjjg, pzr FROM ys WHERE ysbh = ? AND gcbm = ?", ysbh, u.get("GCBM"));
        if (y == null) return "验收记录不存在！";
        if ((int) y.get("PZR") != 0) return "已批准，不能修改！";
        if (op.equals("1")) {
            if (role != 4) return NO;
            BigDecimal d = dec(price);
            if (d == null || d.signum() < 0) return "价格格式错误！";
            upd("UPDATE ys SET xjjg = ?, txr = ?, txsj = ? WHERE id = ?", d, u.get("ID"), now(), y.get("ID"));
            return "1";
        }
        if (op.equals("2")) {
            if (role != 2) return NO;
            if (y.get("XJJG") == null) return "尚未询价，不能批准！";
            upd("UPDATE ys SET pzr = ?, pzsj = ? WHERE id = ?", u.get("ID"), now(), y.get("ID"));
            return "2";
        }
        return "操作无效！";
    }

    /** Issue: a = user, clbm, lydwid, lydwbm, lyrname, lydwmm, "J1,J2,", "3,2,", total. */
    String fafang(Map<String, Object> u, String[] a) throws SQLException {
        String g = (String) u.get("GCBM");
        Object pwd = val("SELECT pwd FROM lydw WHERE id = ? AND gcbm = ?", lng(a[2]), g);
        if (pwd == null || !pwd.equals(a[5])) return "领用单位密码错误！";
        BigDecimal total = dec(a[8]);
        if (total == null || total.signum() <= 0) return "领用数量必须大于零！";
        BigDecimal stock = dec(str(val("SELECT COALESCE(SUM(sl), 0) FROM kucun WHERE gcbm = ? AND clbm = ?", g, a[1])));
        if (total.compareTo(stock) > 0) return "领用数量超过库存！";
        upd("UPDATE kucun SET sl = sl - ? WHERE gcbm = ? AND clbm = ?", total, g, a[1]);
        String[] jhs = a[6].split(","), sls = a[7].split(",");
        String cbbm = "";
        for (int i = 0; i < jhs.length && i < sls.length; i++) {
            BigDecimal s = dec(sls[i]);
            if (jhs[i].isBlank() || s == null) continue;
            upd("UPDATE jh SET ffsl = ffsl + ? WHERE jhbh = ? AND gcbm = ?", s, jhs[i].trim(), g);
            if (cbbm.isEmpty()) cbbm = str(val("SELECT cbbm FROM jh WHERE jhbh = ? AND gcbm = ?", jhs[i].trim(), g));
        }
        int id = next("ff");
        upd("INSERT INTO ff VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, g, String.format("FF%04d", id), a[1], lng(a[2]), a[4],
                total, now(), u.get("ID"), cbbm, a[6]);
        return "1";
    }

    /** Acceptance upload: clId is the plan line id (JhId), gydwval the supplier id; reply the new id. */
    String addYs(Map<String, String> f, List<byte[]> photos, List<String> names) throws Exception {
        Map<String, Object> u = user(f.getOrDefault("userName", ""));
        String g = (String) u.get("GCBM");
        Map<String, Object> j = row("SELECT id, jhbh, clbm FROM jh WHERE id = ? AND gcbm = ? AND pzr <> 0", lng(f.get("clId")), g);
        BigDecimal sl = dec(f.get("slval"));
        if (j == null || sl == null || sl.signum() <= 0) return "0";
        int id = next("ys");
        String[] img = {"", ""};
        for (int i = 0; i < photos.size() && i < 2; i++) {
            String n = String.valueOf(names.get(i)).toLowerCase(), ext = n.contains(".") ? n.substring(n.lastIndexOf('.')) : "";
            String file = "ys_" + id + "_" + i + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
            Files.write(dir.resolve(file), photos.get(i));
            img[i] = "upload/" + file;
        }
        upd("INSERT INTO ys VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, 0, '', 0, '')", id, j.get("ID"), g,
                String.format("YS%04d", id), lng(f.get("gydwval")), sl, f.getOrDefault("czzjhval", ""), f.getOrDefault("chval", ""),
                f.getOrDefault("shrval", ""), f.getOrDefault("bzval", ""), f.getOrDefault("ddval", ""),
                f.getOrDefault("sccjval", ""), f.getOrDefault("pichval", ""), img[0], img[1], u.get("ID"), now());
        upd("UPDATE jh SET yssl = yssl + ? WHERE id = ?", sl, j.get("ID"));
        if (upd("UPDATE kucun SET sl = sl + ?, ysid = ?, jhbh = ? WHERE gcbm = ? AND clbm = ?", sl, id, j.get("JHBH"), g, j.get("CLBM")) == 0)
            upd("INSERT INTO kucun VALUES (?, ?, ?, ?, ?, ?)", next("kucun"), g, j.get("CLBM"), sl, id, j.get("JHBH"));
        return String.valueOf(id);
    }

    // ---- helpers

    Map<String, Object> user(String name) throws SQLException {
        Map<String, Object> u = row("SELECT u.id, u.gcbm, u.roleid, u.person, r.name rn FROM users u JOIN role r ON r.id = u.roleid"
                + " WHERE u.username = ?", name);
        return u != null ? u : map("ID", 0, "GCBM", "", "ROLEID", 0, "PERSON", -1, "RN", "");
    }

    /** Range (after == null): rows st..en (1-based, inclusive) newest first; else rows with key > after, ascending. */
    List<Map<String, Object>> rows(String sql, String key, Object after, String st, String en, Object... a) throws SQLException {
        List<Object> args = new ArrayList<>(Arrays.asList(a));
        if (after != null) {
            args.add(after);
            return q(sql + " AND " + key + " > ? ORDER BY " + key + ", 1", args.toArray());
        }
        long s = Math.max(1, lng(st)), e = lng(en);
        if (e < s) return List.of();
        args.add(e - s + 1);
        args.add(s - 1);
        return q(sql + " ORDER BY " + key + " DESC, 1 DESC LIMIT ? OFFSET ?", args.toArray());
    }

    String pg(String sql, String key, Object after, String st, String en, Object... a) throws SQLException {
        return json(rows(sql, key, after, st, en, a));
    }

    List<Map<String, Object>> q(String sql, Object... a) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < a.length; i++) ps.setObject(i + 1, a[i]);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> l = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) m.put(md.getColumnLabel(i), rs.getObject(i));
                    l.add(m);
                }
                return l;
            }
        }
    }

    Map<String, Object> row(String sql, Object... a) throws SQLException {
        List<Map<String, Object>> l = q(sql, a);
        return l.isEmpty() ? null : l.get(0);
    }

    Object val(String sql, Object... a) throws SQLException {
        Map<String, Object> r = row(sql, a);
        return r == null ? null : r.values().iterator().next();
    }

    int upd(String sql, Object... a) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < a.length; i++) ps.setObject(i + 1, a[i]);
            return ps.executeUpdate();
        }
    }

    int next(String table) throws SQLException {
        return ((Number) val("SELECT COALESCE(MAX(id), 0) + 1 FROM " + table)).intValue();
    }

    static String nm(String col, String none) {
        return "COALESCE((SELECT xm FROM users WHERE id = " + col + "), '" + none + "')";
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static long lng(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    static BigDecimal dec(String s) {
        try { return new BigDecimal(s.trim()); } catch (Exception e) { return null; }
    }

    static String like(String s) {
        return "%" + (s == null ? "" : s.trim()) + "%";
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A detail object, or "0" when there is none (a status code, never a detail). */
    static String obj(Map<String, Object> r) {
        return r == null ? "0" : json(r);
    }

    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof BigDecimal d) return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        return o.toString();
    }

    /** Integers as JSON numbers, null as "", everything else (decimals as plain text) as strings. */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) b.append(b.length() == 0 ? "{" : ",").append(qt(e.getKey().toString())).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List<?> l) {
            for (Object e : l) b.append(b.length() == 0 ? "[" : ",").append(json(e));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o instanceof Integer || o instanceof Long) return o.toString();
        return qt(str(o));
    }

    static String qt(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
