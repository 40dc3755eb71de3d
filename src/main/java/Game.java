/*
 * Runs a keypad shooter on a 176x202 screen, with nearly all state held in static fields shared
 * across screens. The screens are splash, title, difficulty select, level card, level play,
 * results, bonus, rank and name entry. Most screens have an init method that fills the shared
 * image and text fields (img_bg, img_menu_hud, img_middle, menuItems, menuTitle), a per-frame draw
 * method that returns -1 while the screen continues and another code when it ends, and a release
 * method that nulls those fields. Resources come from a packed archive loaded by the constructor,
 * with a record store and the jar as fallbacks. Each level is a byte script that spawns targets
 * into a 3x3 grid, which the player shoots with keys 1 to 9. The static Graphics g must be set
 * before any draw call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game implements Runnable {
    /**
     * 0 or 1, set by menu items 19 and 20 and persisted as the first byte of the "rn" record.
     */
    static int game_slice;
    static int game_track;
    static int game_score;
    /**
     * Health from 0 to 180, where 180 is full; drawHud scales it onto a 50 px bar and
     * prepareResultScreen turns what is left into bonus points.
     */
    static int hero_health;
    /**
     * Index of the bonus icon (0, 1 or 2) that drawRankScreen cuts from a strip of 60 px wide
     * icons.
     */
    static int cmd_bonus_icon;
    /**
     * Armor from 0 to 180, drawn over the health bar in blue and drained by hitPlayer before
     * health.
     */
    static int hero_armor;
    /**
     * Grenade count, capped at 9 by applyBonus because drawHud shows it as a single digit glyph.
     */
    static int hero_has_grenade;
    /**
     * Zero-based level index from 0 to 14; it picks the per-level resources (68+level for the
     * script, 26+level and 85+level for the scenery strips).
     */
    static short game_level;
    /**
     * Screen shake offsets passed to g.translate; updateLevel flips their sign and shrinks them to
     * 9/10 each frame until they reach 0.
     */
    static int shake_x;
    static int shake_y;
    /**
     * URL fetched by share with an HTTP GET; the body lands in g_dat.
     */
    static String g_host;
    static byte[] g_dat;
    static String g_pname;
    /**
     * Remaining showings of the level-0 notice; releaseNotice counts it down and readData sets it
     * back to 2 while game_unlocked_level is below 3.
     */
    static int hero_lifes = 2;
    /**
     * Difficulty picked on the select screen: 0 (the up item) or 1 (the down item). Mode 1 gives 5
     * invulnerability frames instead of 10 after a hit and a health bonus scale of 15000 instead
     * of 10000.
     */
    static int game_mode;
    /**
     * Persisted byte; each readData raises it by one while it is below 3.
     */
    static int game_unlocked_level;
    static int game_highest_score;
    static int game_total_score;
    /**
     * Countdown or count-up shared by several screens: death fade, countdown, restart, select-menu
     * delay and the bonus icon blink, so each init method sets it before its screen runs.
     */
    static int cmd_timer;
    static NameInput Highscore_textbox;
    static String current_player_name;
    public static Image img_bg;
    /**
     * Frame counter for the splash (counts down from SPLASH_TIME), the intro and the level card
     * (both count up).
     */
    private static int screen_timer;
    public static Random rand = new Random();
    public static Graphics g;
    /**
     * Top of the play area on screen, chosen by init_level to centre level_block inside the 170 px
     * above the HUD.
     */
    static int screen_offset;
    public static boolean popup_enable;
    /**
     * Toggled by key -6 during play; set when the pause menu opens and cleared when it closes.
     */
    public static boolean pause_enable;
    /**
     * Blobs of the packed archive that have a positive size, in archive order; ipkIndices[i] is
     * the archive position of ipkData[i].
     */
    private static byte[][] ipkData;
    static String[] game_string;
    private static short[] ipkIndices;
    /**
     * Record store handle, opened and closed within one method and set back to null afterwards.
     */
    private static RecordStore db;

    /**
     * Text table copied into game_string by loadStrings. The code reads it by fixed positions (16
     * to 26, 32 to 37, 61 to 79, 86, 87), so inserting or removing an entry shifts every later
     * index. The last entries group characters by keypad digit.
     */
    static String[] strings_texts = {
            "任务1:\n一个人类营地正在发送求救信号.去查看一下发生了什么事.\n"+
            "第1关:\n营地距离基地有几英里.出发.\n",

            "第2关:\n营地的入口开着.人类已经被机器人屠杀,快去搜寻幸存者.\n",

            "第3关:\n唯一的幸存者是一个孩子,他休克了,但还活着.保护孩子返回基地.\n",

            "干得好!你救了这孩子,但是他受了重伤.\n任务2:\n为孩子找医疗援助.\n第4关\n不远处有一个不错的医生,找到他.\n",

            "第5关:\n很显然,医生也在躲避机器人.找到医生.\n",

            "第6关:\n太好了.如果你没及时赶到,医生可能就被杀了.现在回基地.\n",

            "干得好!\n孩子应该能解释发生了什么.\n任务3:\n这孩子的父亲被机器人抓走了.他是一个有名的科学家.找到他.\n第7关\n忠于职守的机器人正要冲上前线.跟着它们.\n",

            "第8关:\n你跟着机器人来到一个监狱,科学家应该被关在里面.尽可能多地解救人类.\n",

            "第9关:\n科学家被关在监狱的某处.找到科学家.\n",

            "你找到科学家了.但是无法移动他.\n任务4:\n天网,它的人工智能控制了所有机器,正准备建造一台时间机器.天网计划杀掉人类抵抗组织领袖的母亲来阻止他的出生!\n你必须破坏那个机器所在的工厂.\n第10关:\n科学家受了重伤.留下来等待救援.\n        \n         \n",

            "第11关:\n救援到了!现在去破坏天网的工厂吧.你需要穿越前线.\n",

            "第12关:\n工厂就在附近.去工厂.\n",

            "好极了!你进来了!\n任务5:\n破坏时间机器.\n第13关:\n到时间机器传送门处放置一个炸弹.\n",

            "第14关:\n好!几秒钟后,时间机器传送门就会被摧毁了.逃离工厂,回基地.\n",

            "第15关:\n你好像不能离开工厂.炸弹很快就要爆炸了.尽快找到一个出口.\n",

            "连接错误.\n请稍候重试\n",

            "新冠军！",

            "不错的得分!!!",

            " ","最高的","分数!","第2高分","第3高分"," ","分数!",
            "普通","困难",
            "排行榜",
            "你想要","提交你的","分数到","排行榜吗?",
            "输入您的名字: 4-6个字母","","","输入名字",
            "按*键","扔手榴弹.",
            "空","空","空","空","空","空","空","空","空","空","未知","高分",
            "选择","返回","是","否","下一步","菜单","确定","暂停","删除","完成","取消","得分",
            "关卡:",
            "点数:",
            "生命:",
            "总计:","最终得分:",
            "干得好!",
            "游戏结束","奖励!!!","医疗箱!!!","护甲!!!","手榴弹!!!",
            "连接中..","请稍候..",
            "你被","终结了","我会回来...","终结...","返回主菜单吗?",

            "游戏简介:\n超强版权，经典动作游戏再现："+
            "终结者前传。你是一名反抗天网,保护人类的抵抗组织的战士,"+
            "利用手中的枪和手榴弹与邪恶的机器人进行殊死的战斗。\n"+
            "游戏规则：\n"+
            "此动作游戏共有15个关卡，玩家消灭所有敌人即可过关，游戏具有完整的故事情节，"+
            "您需要根据每关开始时的任务提示去完成目标。"+
            "在游戏中，按与屏幕位置相对应的键向敌人或补给箱开火。"+
            "不要向标带有骷髅标记的箱子开枪,那会让你受伤。"+
            "如果你选择困难模式,你可以得到更多的分数。\n\n\n\n\n",

            "操作方法：\n"+
            " 1:射击左上方\n"+
            "2:射击上部中间\n"+
            "3:射击右上方\n"+
            "4:射击中部左边\n"+
            "5:射击中部中间\n"+
            "6:射击中部右边\n"+
            "7:射击左下方\n"+
            "8:射击下部中间\n"+
            "9:射击右下方\n"+
            "＊扔一颗手榴弹\n\n\n\n\n\n",

            "关于我们:\n"+
            "终结者前传（正版）\n"+
            "示例发行商代理发行\n"+
            "客服电话：\n"+
            "000-00000000\n"+
            "客服Email：\n"+
            "service@publisher.example\n"+
            "开发商:示例工作室\n\n",

            "关于\n终结者(TM)\n",
            "终结者V1.0\n(C) 示例工作室 2004 版权所有.\n客服:000-00000001",
            "你获胜了!!!\n\n你摧毁了传送门并且逃脱了.终结者被停机关闭.\n",
            "本关完成","难度","偷一部\"猎杀者\"飞机是个好主意.\n你在最终爆炸之前离开了.\n干得好,你破坏了这个传送门.\n屏幕上出现了一条信息\"洛杉矶的传送门已经启用\".",

            "新游戏",
            "高分",
            "选项",
            "帮助",
            "退出",
            "我的得分",
            "排行榜",
            "Tournament",
            "是",
            "否",
            "关于游戏",
            "操作方法",
            "关于我们",
            "声音 开",
            "声音 关",
            "振动 开",
            "振动 关",
            "关于",
            "开",
            "关",
            "开",
            "关",

            "0","1_","ABC2abc","DEF3def","GHI4ghi","JKL5jkl","MNO6mno","PQRS7pqrs","TUV8tuv","WXYZ9wxyz",""};

    /**
     * Connection used by share; it is set to null after a successful read.
     */
    private static HttpConnection conn;
    /**
     * Input stream shared by loadPacked, openData, readData and share. Each of them replaces it,
     * so these calls must not overlap, and readData reads from the stream that openData has just
     * set.
     */
    private static DataInputStream dis;
    /**
     * Bytes of the current level script, read through level_data_ptr as the level progresses.
     */
    static byte[] level_data;
    /**
     * Scroll direction from byte 0 of the level script: 0 moves scenery left (offsets decrease), 1
     * moves it right; any other value leaves the scenery still.
     */
    static byte scroll_dir;
    static byte far_id;
    static byte mid_id;
    static byte tiles_id;
    /**
     * Waves left in the level, read from byte 5 of the script and counted down as each wave is
     * cleared.
     */
    static byte level_waves_total;
    static int level_data_ptr;
    /**
     * Distance in pixels still to scroll before the next wave; each frame subtracts the current
     * speed from it.
     */
    static int level_ref_speed;
    /**
     * Current scroll speed in pixels per frame, from 0 to 8; a value of 0 means the scenery is
     * stopped and a wave is being fought.
     */
    static int level_ref_offset;
    /**
     * Scroll phase: 1 speeds up, -1 slows down, 0 stopped.
     */
    static int level_ref_dir;
    /**
     * Spawns not yet placed in the current wave.
     */
    static int level_bricks_count;
    /**
     * Frames left before the pending spawn may appear; the fields after it hold that pending
     * spawn's type, cell, y and life.
     */
    static int level_br_wait_timer;
    static int level_br_type;
    static int br_index;
    static int br_y;
    static int level_br_life;
    /**
     * Targets of the current wave not yet removed; the wave ends when this reaches 0.
     */
    static int level_br_total;
    /**
     * Nine target slots; a slot whose mode is 0 is free.
     */
    static Unit _level_boxes[];
    /**
     * Two thirds of level_block, the baseline clouds are drawn above.
     */
    static int level_floor;
    /**
     * Height of the play area: three times the far background's height, capped at 202. The far,
     * middle and near layers each get a third of it.
     */
    static int level_block;
    static int hero_wpn_y;
    static Image img_menu_hud;
    static Image img_tiles;
    /**
     * One entry per tile: source x, source y, width and height in img_tiles.
     */
    static int[][] tiles_addr;
    static int img_hud_offs;
    static int tiles_buf_count;
    /**
     * Scenery strip. Each entry has a tile index, an x offset relative to the entry before it, and
     * a height adjustment. tiles_buf_index_offs is the first entry still on screen.
     */
    static byte tiles_buf_index[];
    static short tiles_buf_xoffs[];
    static short tiles_buf_hoffs[];
    static int tiles_buf_index_offs;
    static Image img_middle;
    static int img_mid_offs;
    static int cloud_buf_count;
    /**
     * Cloud strip laid out like the scenery strip, without height adjustments.
     */
    static byte cloud_buf_index[];
    static short cloud_buf_xoffs[];
    static int cloud_buf_index_offs;
    static Image img_far;
    static int img_far_offs;
    /**
     * Points earned during the level: 300 per target destroyed by a grenade and minus 10 per
     * missed shot. It is added to game_score at the result screen.
     */
    static int game_bonus_money;
    static Image img_chars;
    /**
     * Position of the large hit effect for one frame; -1 in x means nothing to draw.
     */
    static int __tile_explosion_xx;
    static int __tile_explosion_yy;
    /**
     * Position of the small shot impact for one frame; -1 in x means nothing to draw.
     */
    static int _tile_explosion_x;
    static int _tile_explosion_y;
    /**
     * Invulnerability frames left after a hit; hitPlayer ignores damage while it is above 0.
     */
    static int hero_hit_timer;
    /**
     * Set by a grenade; the next updateLevel frame paints the screen red and starts the shake.
     */
    static boolean grenade_flash;
    static boolean level_complete;
    /**
     * Floating icon state. popup_dst_x of -255 marks it inactive, and popup_yvel is its vertical
     * pixels per frame.
     */
    static int popup_dst_x;
    static int popup_dst_y;
    static int popup_src_x;
    static int popup_src_y;
    static int popup_width;
    static int popup_height;
    static int popup_yvel;
    /**
     * Nine effect slots; index -1 marks a free slot, and fstage runs 0 to 2 through the three
     * animation frames.
     */
    static int __pop_effects_xpos[];
    static int __pop_effects_ypos[];
    static int __pop_effects_index[];
    static int __pop_effects_fstage[];
    /**
     * True while the pause menu is up; updateLevel then only runs that menu.
     */
    public static boolean popup_show;
    /**
     * True while the picture from resource 107 covers the play area; scrolling, input and hit
     * timers stop meanwhile.
     */
    public static boolean showing_bigpic;
    private static MenuList mlBigPic;
    public static Image pic_bigpic;
    /**
     * Flipped by every drawCellLabels call so the cell labels blink.
     */
    boolean cells_shown;
    /**
     * Y of the HUD strip, set to 170 by init_level.
     */
    static int hud_top;
    static String menuTitle;
    private static String menuItems[];
    private static String finalMessage;
    /**
     * Health bonus computed by prepareResultScreen, shown on the score screen.
     */
    private static int cmd_bonus_medic;
    static Image img_level_label;
    static Image img_level_digits;

    /**
     * Splash length in frames.
     */
    public final static int SPLASH_TIME = 60;

    /**
     * Rebuilds store "rn" with one record: byte game_slice, byte game_track, UTF name, byte
     * game_unlocked_level, int game_highest_score, int game_total_score. Deleting the store first
     * means the new record is record 1, which is the one readData reads. All failures are
     * swallowed.
     */
    public static final void saveData() {
        try {
            // Ignored if the store does not exist yet.
            HighScores.deleteStore("rn");
        } catch (Exception e) {
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(game_slice);
            dos.writeByte(game_track);
            dos.writeUTF(current_player_name);
            dos.writeByte(game_unlocked_level);
            dos.writeInt(game_highest_score);
            dos.writeInt(game_total_score);
        } catch (Exception e) {
        }
        try {
            // Opened with create set to true, since the store was just deleted.
            db = HighScores.openStore("rn", true);
            byte[] data = bos.toByteArray();
            try {
                db.addRecord(data, 0, data.length);
            } finally {
                // The finally block closes the store even when addRecord throws.
                db.closeRecordStore();
                db = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads record 1 of "rn" in the field order saveData writes. If the store is empty, it writes
     * the current values as the first record. A read that fails partway keeps the fields already
     * read and leaves the rest unchanged.
     */
    public final void readData() {
        byte[] data = null;
        try {
            db = HighScores.openStore("rn", true);
            if (db.getNumRecords() > 0) {
                data = db.getRecord(1);
            }
            db.closeRecordStore();
            db = null;
        } catch (Exception e) {
        }
        // The name is "" unless the record supplies one, so later writeUTF calls in saveData have
        // a value.
        current_player_name = "";
        if (data != null) {
            openData(data);
            try {
                game_slice = dis.readByte();
                game_track = dis.readByte();
                current_player_name = dis.readUTF();
                game_unlocked_level = dis.readByte();
                // Each load below 3 unlocks one more level and restores the two level-0 notices,
                // for example 1 becomes 2.
                if (game_unlocked_level < 3) {
                    game_unlocked_level++;
                    hero_lifes = 2;
                }
                game_highest_score = dis.readInt();
                game_total_score = dis.readInt();
            } catch (Exception e) {
            }
        } else {
            saveData();
        }
    }

    /**
     * Sets pendingState to -2 while loading. If the archive or the strings fail to load it becomes
     * 14; otherwise the random generator is seeded from the clock and the saved data is read.
     */
    public Game() {
        TerMidlet.pendingState = -2;
        if (loadPacked(null) &&
                loadStrings()) {
            rand.setSeed(System.currentTimeMillis());
            readData();
        } else {
            TerMidlet.pendingState = 14;
        }
    }

    // archive layout: entry count, stored count, a size per entry (0 = absent), then the stored data
    public static final boolean loadPacked(byte[] data) {
        // Any exception, including a missing resource, a short stream or a blob count that does
        // not match the sizes, ends in false. In that case ipkData may be left partly filled.
        try {
            if (data == null) {
                // With no data, the archive is read from jar resource "/500.d".
                dis = new DataInputStream(TerMidlet.midlet.getClass().getResourceAsStream(fileName(500)));
            } else {
                openData(data);
            }
            // Counts are read as unsigned bytes, so each is 0 to 255.
            int numUnpacked = dis.readByte() & 0xFF;
            int numPacked;
            ipkData = new byte[numPacked = dis.readByte() & 0xFF][];
            ipkIndices = new short[numPacked];
            short n = 0;
            // Example: 3 entries and 2 stored, with sizes 10, 0 and 5, give ipkIndices {0, 2} and
            // blobs of 10 and 5 bytes. getEntry(2) then returns the second blob, and getEntry(1)
            // returns null.
            for (short i = 0; i < numUnpacked; ++i) {
                short act_size;
                if ((act_size = dis.readShort()) > 0) {
                    // ipkIndices keeps each stored blob's position in the full entry list, and
                    // getEntry looks blobs up by that position.
                    ipkIndices[n] = i;
                    ipkData[n] = new byte[act_size];
                    ++n;
                }
            }
            // The blob bytes follow the size table back to back, in the same order.
            for (int i = 0; i < numPacked; ++i) {
                dis.readFully(ipkData[i], 0, ipkData[i].length);
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Copies strings_texts into game_string one entry at a time and returns true.
     */
    static final boolean loadStrings() {
        game_string = new String[strings_texts.length];
        for (int i = 0; i < strings_texts.length; i++) {
            game_string[i] = strings_texts[i];
        }

        return true;
    }

    /**
     * Linear search of ipkIndices; it returns null when no archive is loaded or when the entry was
     * stored with size 0.
     */
    public static final byte[] getEntry(int index) {
        if (ipkData == null) {
            return null;
        }
        for (int i = 0; i < ipkData.length; ++i) {
            if (index == ipkIndices[i]) {
                return ipkData[i];
            }
        }
        return null;
    }

    static final int rand() {
        return rand.nextInt();
    }

    /**
     * Restores the clip to the whole 176x202 screen after a method has narrowed it.
     */
    static final void resetClip() {
        g.setClip(0, 0, 176, 202);
    }

    /**
     * Pads the id to three digits: 5 becomes "/005.d", 42 becomes "/042.d", 500 becomes "/500.d".
     */
    private static String fileName(int id) {
        return new StringBuffer(String.valueOf('/')).append(id < 10 ? "00" : id < 100 ? "0" : "").append(id).append(".d").toString();
    }

    /**
     * First tries the jar path as an image. When Image.createImage throws, for example because the
     * file is missing, it decodes the bytes from readResourse instead. It returns null when
     * neither source gives data.
     */
    public static final Image loadImage(int id) {
        try {
            Image img = null;
            if ((img = Image.createImage(fileName(id))) != null) {
                return img;
            }
        } catch (Exception e) {
            byte[] data;
            if ((data = readResourse(id)) != null) {
                return Image.createImage(data, 0, data.length);
            }
        }
        return null;
    }

    /**
     * Performs a GET on g_host and reads exactly Content-Length bytes into g_dat. When the length
     * is unknown (-1) or 0, g_dat keeps its old value. It uses the shared dis stream.
     */
    private static void share() throws Exception {
        conn = (HttpConnection) Connector.open(g_host);
        conn.setRequestMethod(HttpConnection.GET);
        conn.setRequestProperty("Cache-Control", "no-transform");
        dis = conn.openDataInputStream();
        int n;
        // getLength returns -1 when the server sends no length, which skips the read.
        if ((n = (int) conn.getLength()) > 0) {
            g_dat = new byte[n];
            dis.readFully(g_dat, 0, g_dat.length);
        }
        dis.close();
        dis = null;
        conn.close();
        conn = null;
    }

    /**
     * Wraps the bytes in the shared dis stream so the caller can read them with DataInputStream
     * methods.
     */
    private static void openData(byte[] data) {
        dis = new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Thread body for share; any Throwable, including network errors, clears g_dat.
     */
    public final void run() {
        try {
            share();
            if (g_host == null) {
                return;
            }
        } catch( Throwable t ) {
            g_dat = null;
        }
    }

    // looks in the packed archive, then a record store, then the jar
    public static final byte[] readResourse(int res) {

        byte[] bytes = null;
        byte[] data;

        // The archive wins: an entry found there skips the record store and the jar.
        if (ipkData != null && (data = getEntry(res)) != null) {
            return data;
        }

        try {
            // The store name equals the jar file name. Create is false, so a missing store throws
            // and is ignored here.
            db = RecordStore.openRecordStore(fileName(res), false);
            if (db.getNumRecords() > 0) {
                bytes = db.getRecord(1);
            }
            db.closeRecordStore();
            db = null;
        } catch (Exception e) {
        }
        try {
            InputStream is;
            // The jar is read only when the record store gave nothing. It reads in 1000-byte
            // chunks until read returns 0 or -1, and yields null when the resource is absent.
            if (bytes == null
                    && (is = TerMidlet.midlet.getClass().getResourceAsStream(fileName(res))) != null) {
                int i;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bytes = new byte[1000];
                while ((i = is.read(bytes)) > 0) {
                    bos.write(bytes, 0, i);
                }
                is.close();
                return bos.toByteArray();
            }
        } catch (Exception e) {
        }

        return bytes;
    }

    /**
     * Maps a menu item id to the code of the next screen, or returns -1 to stay on the menu. Items
     * 19 and 20 save a new game_slice and swap which of items 14 and 15 is visible.
     */
    public final int onMenuItem(ScrollMenu menu, int id) {

        switch (id) {
            // New game: score and level start at 0, with full health, 2 grenades and no armor.
            case 1:
                game_score = 0;
                game_level = 0;
                hero_health = 180;
                hero_has_grenade = 2;
                hero_armor = 0;
                return 15;
            case 3:
            case 18:
                return 21;
            case 6:
                return 2;
            case 8:
            case 11:
                return 5;
            case 9:
                return 13;
            case 10:
                menu.reselect();
                break;
            case 12:
                return 6;
            case 13:
                return 7;
            // When the cursor sits on item 15, which is about to be hidden, it moves to item 14 so
            // it stays on a visible entry.
            case 19:
                game_slice = 0;
                saveData();
                menu.setHidden(14, false);
                menu.setHidden(15, true);
                if (menu.buffer[ScrollMenu.bufLen] == 15) {
                    menu.buffer[ScrollMenu.bufLen]--;
                }
                menu.reselect();
                break;
            // This is the mirror of item 19. It also stops music through TerMidlet.stopMidi.
            case 20:
                game_slice = 1;
                saveData();
                menu.setHidden(15, false);
                menu.setHidden(14, true);
                if (menu.buffer[ScrollMenu.bufLen] == 14) {
                    menu.buffer[ScrollMenu.bufLen]++;
                }
                TerMidlet.stopMidi(-1);
                menu.reselect();
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Returns false when image 10 cannot be loaded.
     */
    public final boolean init_splash() {
        img_bg = loadImage(10);
        img_menu_hud = loadImage(108);
        screen_timer = SPLASH_TIME;
        return (img_bg != null);
    }

    public static final void drawAt(Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Counts screen_timer down from 60. Images are swapped at 59 ("/mo.png"), 40 ("/sp.png"), 20
     * (resource 10) and 10 (resource 84). The screen is filled white from 59 to 11 and drawn as a
     * black screen with two images from 10 to 1. It returns 1 when the timer reaches 0.
     */
    public final int process_splash() {
        System.out.println(screen_timer);
        screen_timer--;
        if (screen_timer <= 0) {
            return 1;
        }
        // A failed load of "/sp.png" or "/mo.png" is ignored and keeps the previous image.
        if (screen_timer == 10) {
            img_bg = loadImage(84);
        } else if (screen_timer == 20) {
            img_bg = loadImage(10);
        } else if (screen_timer == 40) {
            try {
                img_bg = Image.createImage("/sp.png");
            } catch (Exception e) {
            }
        } else if (screen_timer == 59) {
            try {
                img_bg = Image.createImage("/mo.png");
            } catch (Exception e) {
            }
        }
        // The last ten frames draw img_menu_hud centred at (88, 115) under img_bg aligned to the
        // top.
        if (screen_timer > 0 && screen_timer < 11) {
            clearScreen();
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(img_menu_hud, 88, 115, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(img_bg, 88, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            // drawSplash fills with the current colour, so this choice makes the backdrop white.
            if (screen_timer > 10) g.setColor(16777215);
            else g.setColor(0);
            drawSplash();
        }
        return -1;
    }

    /**
     * Resets per-level state and loads everything the level needs. The order matters: the script
     * gives the layer ids, the far image fixes level_block, and load_clouds needs both tiles_addr
     * and level_block (through btc). It returns true.
     */
    public final boolean init_level() {
        game_bonus_money = 0;

        dis = null;
        g_dat = null;

        popup_show = false;
        showing_bigpic = false;
        grenade_flash = false;
        level_complete = false;
        popup_dst_x = -255;
        shake_y = 0;
        shake_x = 0;
        hero_hit_timer = 0;

        // load_level must run first because it sets far_id, mid_id, tiles_id and scroll_dir.
        load_level();
        load_background();
        // Example: a far image 50 px high gives level_block 150, screen_offset (170-150)/2 = 10
        // and level_floor 100. An 80 px image gives 240, capped to 202, and the negative offset is
        // clamped to 0.
        level_block = 3 * img_far.getHeight();
        if (level_block > 202) {
            level_block = 202;
        }
        screen_offset = (170 - level_block) / 2;
        if (screen_offset < 0) {
            screen_offset = 0;
        }
        level_floor = (level_block / 3) * 2;
        _level_boxes = new Unit[9];
        for (int i = 0; i < 9; i++) {
            _level_boxes[i] = new Unit();
        }
        // load_tiles must come before load_clouds, which reads tile widths from tiles_addr.
        load_tiles();
        load_clouds();
        // sbc scales 2 units of a 65-unit-high play area, so with level_block 130 this adds 4 to
        // 2/3 of 130.
        hero_wpn_y = (level_block / 3) * 2 + sbc((short) 2);
        img_chars = loadImage(0);
        // Setting -1 marks the hit effect and the shot impact as not pending.
        __tile_explosion_xx = -1;
        __tile_explosion_yy = -1;
        _tile_explosion_x = -1;
        _tile_explosion_y = -1;
        hud_top = 170;
        __pop_effects_xpos = new int[9];
        __pop_effects_ypos = new int[9];
        __pop_effects_index = new int[9];
        __pop_effects_fstage = new int[9];
        // Index -1 marks an effect slot free for spawnEffect.
        for (int i = 0; i < 9; i++) {
            __pop_effects_index[i] = -1;
        }

        return true;
    }

    /**
     * Parses the level script header. The bytes are: 0 scroll_dir, 1 far layer, 3 middle layer, 4
     * tile set, 5 wave count, 6 unit type count, then one type id per unit type, then the first
     * wave's scroll distance. level_data_ptr is left on that distance byte, which
     * scroll_level_bricks reads wave by wave.
     */
    public final void load_level() {
        level_data = readResourse(68 + game_level);
        byte[] unit_table = readResourse(25);
        // Resource 25 is passed to Unit.load without its first byte.
        byte[] unit_records = new byte[unit_table.length - 1];
        System.arraycopy(unit_table, 1, unit_records, 0, unit_table.length - 1);
        // Byte 2 of the header is not read.
        scroll_dir = level_data[0];
        far_id = level_data[1];
        mid_id = level_data[3];
        tiles_id = level_data[4];
        level_waves_total = level_data[5];

        byte unit_types_total = level_data[6];
        level_data_ptr = 7;
        Unit.allocate(unit_types_total);
        for (int i = 0; i < unit_types_total; i++) {
            Unit.load(i, level_data[level_data_ptr++], unit_records);
        }
        // The distance is in 87-unit screen widths; ptc converts it to pixels.
        level_ref_speed = ptc(level_data[level_data_ptr]);
        level_ref_offset = 0;
        level_ref_dir = 1;
    }

    /**
     * Sums n + (n-1) + ... + 1, for example triangle(8) = 36. This is the distance covered when
     * slowing from speed n by 1 per frame, so scroll_level_bricks uses it to decide when to start
     * braking.
     */
    public final int triangle(int n) {
        int r = 0;
        while (n > 0) {
            r += n;
            n--;
        }
        return r;
    }

    // each tile entry: source x, source y, width, height
    public final void load_tiles() {
        // The tile image and its table share tiles_id, as resources 46+id and 41+id.
        img_tiles = loadImage(46 + tiles_id);
        byte[] data1;
        // The first byte is the entry count; four bytes per entry follow.
        tiles_addr = new int[(data1 = readResourse(41 + tiles_id))[0]][];
        int ofs = 1;
        for (int i = 0; i < data1[0]; i++) {
            tiles_addr[i] = new int[4];
            // Source x and y are read unsigned (0 to 255); width and height are read as signed
            // bytes.
            tiles_addr[i][0] = data1[ofs++] & 0xFF;
            tiles_addr[i][1] = data1[ofs++] & 0xFF;
            tiles_addr[i][2] = data1[ofs++];
            tiles_addr[i][3] = data1[ofs++];
        }
    }

    /**
     * Loads the three parallax layers from the ids in the level header and resets their scroll
     * offsets. img_menu_hud is reused here as the nearest layer.
     */
    public final void load_background() {
        img_far = loadImage(4 + far_id);
        img_middle = loadImage(100 + mid_id);
        img_menu_hud = loadImage(51 + mid_id);
        img_far_offs = img_mid_offs = img_hud_offs = 0;
    }

    /**
     * Converts from an 87-unit screen width to 176 px: ptc(87) = 176 and ptc(40) = 80.
     */
    public static final short ptc(short coord) {
        return (short) ((coord * 176) / 87);
    }

    /**
     * Converts from a 65-unit play-area height to pixels; with level_block 130, sbc(2) = 4.
     */
    public static final short sbc(short s) {
        return (short) (s * level_block / 65);
    }

    /**
     * Inverse of sbc: with level_block 130, btc(10) = 5. A level_block of 0 would divide by zero.
     */
    public static final short btc(short s) {
        return (short) ((s * 65) / level_block);
    }

    /**
     * Builds the scenery strip from resource 26+level (a count, then three bytes per entry: tile,
     * x gap and height) and the cloud strip from resource 85+level (a count, then two bytes per
     * entry: tile and x gap). Each x offset is relative to the entry before it, so only the first
     * visible entry needs moving while scrolling.
     */
    public final void load_clouds() {
        byte[] data;
        // The counts are read as signed bytes, so they are at most 127.
        tiles_buf_count = (data = readResourse(26 + game_level))[0];
        tiles_buf_index = new byte[tiles_buf_count];
        tiles_buf_xoffs = new short[tiles_buf_count];
        tiles_buf_hoffs = new short[tiles_buf_count];
        int ptr = 1;
        for (int i = 0; i < tiles_buf_count; i++) {
            tiles_buf_index[i] = data[ptr];
            tiles_buf_xoffs[i] = data[ptr + 1];
            // A gap of 0 means the tile is packed against its neighbour. In direction 0 the offset
            // is the previous tile's width; in direction 1 it is minus this tile's width. The
            // first entry keeps 0.
            if (tiles_buf_xoffs[i] == 0) {
                if (i > 0) {
                    switch (scroll_dir) {
                        case 0:
                            tiles_buf_xoffs[i] = (short) (tiles_addr[tiles_buf_index[i - 1]][2]);
                            break;
                        case 1:
                            tiles_buf_xoffs[i] = (short) (-(tiles_addr[tiles_buf_index[i]][2]));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // A non-zero gap is in screen units and is converted to pixels.
                tiles_buf_xoffs[i] = ptc(tiles_buf_xoffs[i]);
            }
            // The height adjustment is converted with btc, which needs level_block already set by
            // init_level.
            tiles_buf_hoffs[i] = data[ptr + 2];
            tiles_buf_hoffs[i] = btc(tiles_buf_hoffs[i]);
            ptr += 3;
        }
        tiles_buf_index_offs = 0;

        // The cloud strip also indexes tiles_addr, so it uses the tiles of the current tile set.
        cloud_buf_count = (data = readResourse(85 + game_level))[0];
        cloud_buf_index = new byte[cloud_buf_count];
        cloud_buf_xoffs = new short[cloud_buf_count];
        ptr = 1;
        for (int i = 0; i < cloud_buf_count; i++) {
            cloud_buf_index[i] = data[ptr];
            cloud_buf_xoffs[i] = data[ptr + 1];
            // Packed clouds are spaced two thirds of a tile width apart (width - width/3), for
            // example 20 px for a 30 px tile, because draw_clouds shrinks them.
            if (cloud_buf_xoffs[i] == 0) {
                if (i > 0) {
                    switch (scroll_dir) {
                        case 0:
                            cloud_buf_xoffs[i] = (short) (tiles_addr[cloud_buf_index[i - 1]][2] - tiles_addr[cloud_buf_index[i - 1]][2] / 3);
                            break;
                        case 1:
                            cloud_buf_xoffs[i] = (short) (-(tiles_addr[cloud_buf_index[i]][2] - tiles_addr[cloud_buf_index[i]][2] / 3));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                cloud_buf_xoffs[i] = ptc(cloud_buf_xoffs[i]);
            }
            ptr += 2;
        }
        cloud_buf_index_offs = 0;
    }

    /**
     * Drops every level-scoped image, table and slot array so the memory can be reclaimed before
     * System.gc.
     */
    public final void resetLevel() {

        img_bg = null;
        __pop_effects_xpos = null;
        __pop_effects_ypos = null;
        __pop_effects_index = null;
        __pop_effects_fstage = null;

        mlBigPic = null;
        pic_bigpic = null;
        img_level_digits = null;
        img_chars = null;

        Unit.release();
        level_data = null;

        img_tiles = null;
        // The slots are nulled before the array is dropped, which releases each referenced object
        // too.
        clearArray(tiles_addr);
        tiles_addr = null;

        img_far = null;
        img_middle = null;
        img_menu_hud = null;
        tiles_buf_index = null;
        tiles_buf_xoffs = null;
        tiles_buf_hoffs = null;
        cloud_buf_index = null;
        cloud_buf_xoffs = null;
        clearArray(_level_boxes);
        _level_boxes = null;

        System.gc();
    }

    /**
     * True only while the pause menu exists and its flag bit 0x10 is set.
     */
    final boolean getMessageFlag() {
        return ((mlBigPic != null)
                && ((mlBigPic.flags & 0x10) == 16));
    }

    /**
     * MainCanvas calls this for every touch during play. Touches already arrive as key codes; the
     * one thing none of them reaches is closing the pause picture, so any touch closes it.
     */
    public final void onPointerPressed() {
        showing_bigpic = false;
    }

    /**
     * Runs one frame of play. The order is: pause menu, scrolling or wave logic, grenade flash and
     * shake, parallax and strip scrolling, drawing, then the death or completion overlay, pause
     * and picture keys, and hit timers. It returns 9 when the level ends (death, quit, completion
     * or the last wave cleared) and -1 otherwise.
     */
    public final int updateLevel() {
        // The menu is created on the first paused frame and drawn from the second on.
        if (popup_show) {
            if (mlBigPic == null) {
                mlBigPic = new MenuList(16, game_string[79]);
            } else {
                mlBigPic.paint(g);
                int key;

                if ((key = TerMidlet.getPendingKey()) != -1) {
                    if (mlBigPic.onKey(key) != -1) {
                        // Flag 0x200 of the pause menu means quitting: health is zeroed so the
                        // level ends as a loss.
                        if ((mlBigPic.getFlags() & 0x200) == 512) {
                            hero_health = 0;
                            return 9;
                        }
                        popup_show = false;
                        mlBigPic = null;
                        pause_enable = false;
                    }
                } else {
                    mlBigPic.stopScroll();
                }
            }
            // The pending key is consumed every frame so that one press acts only once.
            TerMidlet.pendingKey = -1;
            return -1;
        }
        boolean scroll_changed = false;
        Thread.yield();
        int key = TerMidlet.getPendingKey();
        TerMidlet.pendingKey = -1;
        // Waves advance only while the player is alive and no picture, flash or shake is active.
        if (!showing_bigpic && !grenade_flash && hero_health > 0
                && shake_x == 0 && shake_y == 0) {
            switch (scroll_level_bricks(key)) {
                case 0:
                    scroll_changed = true;
                    break;
                case 2:
                    return 9;
                default:
                    break;
            }
        }
        if (!showing_bigpic) {
            // red flash and screen shake after a grenade
            if (grenade_flash) {
                // The shake starts at -16 and alternates sign while shrinking by 9/10: 14, -12,
                // 10, -9, 8, -7, 6, -5, 4, -3, 2, -1, 0, which takes 13 frames.
                shake_y = -16;
                shake_x = 0;
                grenade_flash = false;
                g.setColor(0xff0000);
                g.fillRect(0, 0, 176, 202);
                return -1;
            }
            // Integer division truncates toward zero, which guarantees the shake ends at 0.
            shake_y = -shake_y * 9 / 10;
            shake_x = -shake_x * 9 / 10;
        }
        // g.translate shifts all later drawing in this frame by the shake.
        if (shake_y != 0 || shake_x != 0) {
            g.translate(shake_x, shake_y);
        }
        if (scroll_changed) {
            // Parallax: the far layer moves a quarter of the scroll speed, the middle layer half,
            // and the near layer the full speed.
            img_far_offs = scroll_background(img_far,
                    img_far_offs, level_ref_offset >> 2);
            img_mid_offs = scroll_background(img_middle,
                    img_mid_offs, level_ref_offset >> 1);
            img_hud_offs = scroll_background(img_menu_hud,
                    img_hud_offs, level_ref_offset);
            update_clouds();
            update_tiles();
        }
        draw_background();
        if (!showing_bigpic) {
            drawPLAYERHit();
            drawPLAYEREffect();
        }
        animate_effects();
        update_messages();
        if (!showing_bigpic) drawCellLabels();
        drawHud();

        resetClip();
        // A loss or a completion shows a message over the level until cmd_timer reaches 0, then
        // returns 9.
        if (hero_health <= 0 || level_complete) {
            showing_bigpic = false;
            g.setColor(200, 0, 0);
            if (hero_health <= 0)
                g.fillRect(0, screen_offset, 176, 202 - 6 * cmd_timer);
            if (cmd_timer <= 0) {
                level_complete = false;
                return 9;
            }
            g.setColor(0);
            if (!showing_bigpic) {
                cmd_timer--;
            }

            if (level_complete) {
                menuTitle = game_string[86];
            } else {
                menuTitle = game_string[68];
            }

            int message_width = TerMidlet.listFont.stringWidth(menuTitle);
            Image img = createFrame(message_width + 8, TerMidlet.listFont.getHeight() + 8);
            g.setFont(TerMidlet.listFont);
            g.drawImage(img, 88, 82, Graphics.HCENTER | Graphics.TOP);
            drawCenterShadow(menuTitle, 86);
            g.setColor(0xffffff);
            drawCenter(menuTitle, 86);
            if (hero_health <= 0) {
                return -1;
            }
        }
        // Key -6 opens the pause menu, or clears pause_enable if it is already set.
        if (key == -6) {
            if (!pause_enable) {
                pause_enable = true;
                popup_show = true;
                TerMidlet.stopMidi(-1);
                popup_enable = false;
            } else {
                pause_enable = false;
            }
        }
        // While the picture is up, only -7 or FIRE closes it; everything below, including the hit
        // timer countdown, is skipped.
        if (showing_bigpic) {
            if (pic_bigpic == null) {
                pic_bigpic = loadImage(107);
            }
            g.drawImage(pic_bigpic, (176 - pic_bigpic.getWidth()) / 2,
                    (level_block - pic_bigpic.getHeight()) / 2 + screen_offset,
                    Graphics.TOP | Graphics.LEFT);
            if (key == -7 || key == Canvas.FIRE) {
                showing_bigpic = false;
            }
            return -1;
        }
        // The picture is loaded on first use and kept in pic_bigpic until resetLevel.
        if (key == -7 || key == Canvas.FIRE) {
            pause_enable = false;
            popup_enable = true;
            showing_bigpic = true;
        }
        // Counts down the invulnerability that hitPlayer starts.
        if (hero_hit_timer > 0) {
            hero_hit_timer--;
        }

        return -1;
    }

    // outlines and numbers the occupied cells every other frame
    public final void drawCellLabels() {
        // Cells form a 3x3 grid of 58 px columns and level_block/3 rows. Labels are 1-based to
        // match the keys, and cells_shown flips every call, so they blink.
        int chw = g.getFont().charWidth('9') + 1;

        // The inner loop breaks at the first target in cell j, so each cell is drawn at most once
        // even when several slots overlap it.
        for (int j = 0; j < 9; j++) {
            for (int i = 0; i < 9; i++) {
                if (_level_boxes[i].mode != 0 && _level_boxes[i].isInCell(j)) {
                    int x = ((j % 3) * 58);
                    int y = ((j / 3) * (level_block / 3)) + screen_offset;
                    if (cells_shown) {
                        String idx = (new StringBuffer().append(j + 1)).toString();
                        resetClip();
                        g.setColor(0xffffff);
                        g.drawRect(x, y, 58, level_block / 3);
                        g.fillRect(x, y, chw, 17);
                        g.setColor(0);
                        g.drawString(idx, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
            }
        }
        // Flipping after the loop means all labels blink together.
        cells_shown = !cells_shown;
    }

    /**
     * Returns false when any slot's mode equals the given value.
     */
    public final boolean isCellFree(int cell) {
        for (int i = 0; i < 9; i++) {
            if (_level_boxes[i].mode == cell) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the pending spawn once its wait has run out and isCellFree(br_index) is true, then
     * reads the next spawn record. After that, every active slot is updated.
     */
    public final void process_bricks() {
        if (level_bricks_count > 0) {
            if (level_br_wait_timer > 0) {
                level_br_wait_timer--;
            } else if (isCellFree(br_index)) {
                for (int i = 0; i < 9; i++) {
                    // The first free slot takes the spawn. When all nine are busy, the spawn is
                    // still counted as placed.
                    if (_level_boxes[i].mode == 0) {
                        _level_boxes[i].setup(level_br_type, br_index, br_y, level_br_life);
                        break;
                    }
                }
                // After the last spawn, level_data_ptr rests on the next wave's distance byte.
                level_bricks_count--;
                if (level_bricks_count > 0) {
                    // Spawn record layout. In the first byte, the low nibble is a wait counted in
                    // pairs of frames and the high nibble is the type. In the second byte, the low
                    // nibble is the cell and the high nibble is y. A life byte follows only when
                    // Unit.isSpecial is true for the type; otherwise life is 10. Example: 0x32 0x14
                    // gives a 4-frame wait, type 3, cell 4 and y 1. A wait of 0 becomes 1.
                    level_br_wait_timer = (level_data[level_data_ptr] & 0x0F) * 2;
                    if (level_br_wait_timer == 0) level_br_wait_timer = 1;
                    level_br_type = (level_data[level_data_ptr] & 0xF0) >> 4;
                    br_index = level_data[level_data_ptr + 1] & 0x0F;
                    br_y = (level_data[level_data_ptr + 1] & 0xF0) >> 4;
                    level_data_ptr += 2;
                    if (Unit.isSpecial(level_br_type)) {
                        level_br_life = level_data[level_data_ptr];
                        level_data_ptr++;
                    } else {
                        level_br_life = 10;
                    }
                }
            }
        }
        // Updates every active slot, whether or not a spawn happened this frame.
        for (int i = 0; i < 9; i++) {
            if (_level_boxes[i].mode != 0) {
                _level_boxes[i].update();
            }
        }
        if (level_br_total == 0 && level_waves_total == 2) {
            level_complete = true;
        }
    }

    /**
     * Moves the level between waves and fights the current wave. While scrolling, it returns 0 and
     * updateLevel moves the scenery. While stopped, it returns 1 after handling a shot or grenade
     * key. It returns 2 when the last wave is cleared.
     */
    public final int scroll_level_bricks(int key) {

        // Accelerates by 1 per frame up to 8 px per frame.
        if (level_ref_dir > 0) {
            level_ref_offset += level_ref_dir;
            if (level_ref_offset >= 8) {
                level_ref_offset = 8;
            }
        }

        // Decelerates by 1 per frame. A budget already at 0 or below stops the scroll at once.
        if (level_ref_dir < 0) {
            if (level_ref_speed <= 0) {
                level_ref_dir = 0;
                level_ref_offset = 0;
            }
            level_ref_offset += level_ref_dir;
            if (level_ref_offset <= 0) {
                level_ref_dir = 0;
                level_ref_offset = 0;
                // Wave header: level_data_ptr is on the distance byte, so the spawn count is the
                // byte after it. The first spawn record follows, decoded the same way as in
                // process_bricks.
                level_bricks_count = level_data[level_data_ptr + 1];
                level_br_total = level_bricks_count;
                level_data_ptr += 2;
                if (level_bricks_count > 0) {
                    level_br_wait_timer = (level_data[level_data_ptr] & 0x0F) * 2;
                    if (level_br_wait_timer == 0) level_br_wait_timer = 1;
                    level_br_type = (level_data[level_data_ptr] & 0xF0) >> 4;
                    br_index = level_data[level_data_ptr + 1] & 0x0F;
                    br_y = (level_data[level_data_ptr + 1] & 0xF0) >> 4;
                    level_data_ptr += 2;
                    if (Unit.isSpecial(level_br_type)) {
                        level_br_life = level_data[level_data_ptr];
                        level_data_ptr++;
                    } else {
                        level_br_life = 10;
                    }
                }
            }
        }
        // Scrolling has stopped, so this frame places and updates targets and reads the shot keys.
        if (level_ref_offset == 0) {
            process_bricks();

            // Each cleared wave costs one from level_waves_total. Otherwise the next distance byte
            // is loaded and acceleration starts again.
            if (level_br_total == 0) {
                level_waves_total--;
                if (level_waves_total == 0) {
                    return 2;
                }
                level_ref_speed = ptc(level_data[level_data_ptr]);
                level_ref_dir = 1;
                return 0;
            }
            int index = -1;
            // Keys '1'..'9' map to cells 0..8, matching the 3x3 grid numbered by drawCellLabels.
            if (key >= '1' && key <= '9') {
                index = key - '1';
            } else if (key == '*' && hero_has_grenade > 0) {
                hero_has_grenade--;
                destroyAllBricks(true);
            }

            if (index >= 0) {
                int i;
                for (i = 0; i < 9; i++) {
                    if (_level_boxes[i].mode != 0
                            && _level_boxes[i].isInCell(index)) {
                        // Damage grows with the level: 1 for levels 0 to 5, 2 for 6 to 11 and 3
                        // for 12 to 14.
                        _level_boxes[i].takeDamage(1 + (game_level / 6));
                        spawnPLAYERHit(_level_boxes[i].posX, _level_boxes[i].posY, _level_boxes[i].width, _level_boxes[i].height);
                        break;
                    }
                }
                // a missed shot costs bonus points
                if (i == 9 && game_bonus_money > 9) {
                    game_bonus_money -= 10;
                }
                // Both paths return 1 while the wave is being fought.
                return 1;
            }
            return 1;

        }
        // The budget shrinks by the distance moved this frame.
        level_ref_speed -= level_ref_offset;
        // Braking starts once the budget is smaller than the stopping distance. With a budget of
        // 80, speed climbs 1 to 8 and holds at 8 until the budget falls from 36 to 28. Speeds 7
        // down to 1 then use up the last 28 px.
        if (level_ref_speed < triangle(level_ref_offset) && level_ref_dir > 0) {
            level_ref_dir = -1;
        }
        return 0;
    }

    /**
     * Moves a repeating layer by diff and wraps it. In direction 0 the offset goes down and jumps
     * back to 0 after a full width: with width 100 and diff 4, -96 becomes -100, which resets to
     * 0. In direction 1 it goes up and drops back by one width once it reaches 0.
     */
    public final int scroll_background(Image img, int offset, int diff) {
        switch (scroll_dir) {
            case 0:
                if ((offset -= diff) <= -img.getWidth()) {
                    offset = 0;
                }
                break;
            case 1:
                if ((offset += diff) >= 0) {
                    offset -= img.getWidth();
                }
                break;
            default:
                break;
        }
        return offset;
    }

    /**
     * Moves only the first visible cloud. Its offset is the base for the others, so the whole
     * strip moves. When that cloud leaves the screen, the next one becomes first and takes on the
     * previous offset, so its absolute position stays the same. The last cloud is never passed.
     */
    public final void update_clouds() {
        switch (scroll_dir) {
            case 0: {
                cloud_buf_xoffs[cloud_buf_index_offs] -= level_ref_offset >> 1;
                int cloud_width;
                // A cloud counts as gone after two thirds of its width, which matches the packed
                // spacing in load_clouds.
                int cloud_span = (cloud_width = tiles_addr[cloud_buf_index[cloud_buf_index_offs]][2]) - cloud_width / 3;
                if (cloud_buf_xoffs[cloud_buf_index_offs] <= -cloud_span) {
                    if (cloud_buf_index_offs == cloud_buf_count - 1) {
                        return;
                    }
                    // Adding the span and then subtracting it again leaves next += previous, so a
                    // cloud that was previous+next px from the left edge keeps that x.
                    cloud_buf_index_offs++;
                    cloud_buf_xoffs[cloud_buf_index_offs] += (cloud_span + cloud_buf_xoffs[cloud_buf_index_offs - 1]);
                    cloud_buf_xoffs[cloud_buf_index_offs] -= cloud_span;
                    return;
                }
                break;
            }
            case 1:
                cloud_buf_xoffs[cloud_buf_index_offs] += level_ref_offset >> 1;
                if (cloud_buf_xoffs[cloud_buf_index_offs] >= 176) {
                    if (cloud_buf_index_offs == cloud_buf_count - 1) {
                        return;
                    }
                    cloud_buf_index_offs++;
                    cloud_buf_xoffs[cloud_buf_index_offs] += cloud_buf_xoffs[cloud_buf_index_offs - 1];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same scheme as update_clouds, for scenery tiles at full scroll speed. The first visible tile
     * moves, and on leaving the screen its offset is folded into the next one.
     */
    public final void update_tiles() {
        if (scroll_dir == 0) {
            tiles_buf_xoffs[tiles_buf_index_offs] -= level_ref_offset;
            int tile_width = tiles_addr[tiles_buf_index[tiles_buf_index_offs]][2];
            if (tiles_buf_xoffs[tiles_buf_index_offs] <= -tile_width) {
                if (tiles_buf_index_offs == tiles_buf_count - 1) {
                    return;
                }
                tiles_buf_index_offs++;
                // The net effect is next += previous offset, which keeps the next tile's on-screen
                // x unchanged.
                tiles_buf_xoffs[tiles_buf_index_offs] += (tile_width + tiles_buf_xoffs[tiles_buf_index_offs - 1]);
                tiles_buf_xoffs[tiles_buf_index_offs] -= tile_width;
                return;
            }
        } else if (scroll_dir == 1) {
            // In direction 1 a tile leaves on the right, at x 176 or more.
            tiles_buf_xoffs[tiles_buf_index_offs] += level_ref_offset;
            if (tiles_buf_xoffs[tiles_buf_index_offs] >= 176) {
                if (tiles_buf_index_offs == tiles_buf_count - 1) {
                    return;
                }
                tiles_buf_index_offs++;
                tiles_buf_xoffs[tiles_buf_index_offs] += tiles_buf_xoffs[tiles_buf_index_offs - 1];
            }
        }
    }

    /**
     * Paints back to front: the three layers stacked by thirds of level_block, then scenery tiles,
     * clouds, targets in modes 1 to 6, and targets in modes 7 and up.
     */
    public final void draw_background() {
        resetClip();
        int y = screen_offset;
        draw_offs_back(img_far, img_far_offs, y);
        y += (level_block / 3);
        draw_offs_back(img_middle, img_mid_offs, y);
        y += (level_block / 3);
        draw_offs_back(img_menu_hud, img_hud_offs, y);
        draw_tiles();
        draw_clouds();
        drawBOXES();
        img_menu_hud.getHeight();
        drawFrontBoxes();
        resetClip();
    }

    /**
     * Repeats the image from the offset until it passes the right edge. With offset -30 and width
     * 100 it draws at -30, 70 and 170. A null image is skipped.
     */
    public final void draw_offs_back(Image img, int off, int y) {
        if (img != null) {
            while (off < 176) {
                drawAt(img, off, y);
                off += img.getWidth();
            }
        }
    }

    // clouds are drawn at 4/5 size from four corner pieces of the tile
    public final void draw_clouds() {
        int px = 0;
        // Middle layers 3 and 4 have no clouds.
        if (mid_id == 4 || mid_id == 3) return;
        for (int i = cloud_buf_index_offs; i < cloud_buf_count; ++i) {
            // x accumulates the relative offsets. The loop stops at the first cloud starting past
            // 176, since later clouds only lie further along.
            if ((px += cloud_buf_xoffs[i]) > 176) {
                return;
            }
            int src_x = tiles_addr[cloud_buf_index[i]][0];
            int src_y = tiles_addr[cloud_buf_index[i]][1];
            int width = tiles_addr[cloud_buf_index[i]][2];
            int height = tiles_addr[cloud_buf_index[i]][3];

            int new_width = (width * 4) / 5;
            int new_height = (height * 4) / 5;
            // A cloud lying wholly left of the screen ends the drawing.
            if (px + new_width <= 0) {
                return;
            }
            int py = (level_floor - 2) - new_height;
            // The four pieces are each 2/5 of the tile, cut from its corners. The right and bottom
            // pieces start 3/5 in, which drops the middle fifth in each axis. A 50x30 tile becomes
            // 40x24 on screen.
            int chw = width * 2 / 5;
            int chh = height * 2 / 5;
            int cw = width * 3 / 5;
            int ch = height * 3 / 5;
            GraphicsUtil.drawClipped(g, img_tiles, px, py, Graphics.TOP | Graphics.LEFT, src_x, src_y, chw, chh);
            GraphicsUtil.drawClipped(g, img_tiles, px + chw, py, Graphics.TOP | Graphics.LEFT, src_x + cw, src_y, chw, chh);
            GraphicsUtil.drawClipped(g, img_tiles, px, py + chh, Graphics.TOP | Graphics.LEFT, src_x, src_y + ch, chw, chh);
            GraphicsUtil.drawClipped(g, img_tiles, px + chw, py + chh, Graphics.TOP | Graphics.LEFT, src_x + cw, src_y + ch, chw, chh);
        }
    }

    /**
     * Walks the scenery strip from the first visible tile, adding each relative offset to x. It
     * stops past the right edge or at a tile wholly off the left edge.
     */
    public final void draw_tiles() {
        int px = 0;
        for (int i = tiles_buf_index_offs; i < tiles_buf_count; i++) {
            if ((px += tiles_buf_xoffs[i]) > 176) {
                return;
            }
            int src_x = tiles_addr[tiles_buf_index[i]][0];
            int src_y = tiles_addr[tiles_buf_index[i]][1];
            int width = tiles_addr[tiles_buf_index[i]][2];
            int height = tiles_addr[tiles_buf_index[i]][3];
            if (px + width <= 0) {
                return;
            }
            // Tiles sit on the bottom of the play area, moved down by their height adjustment.
            int my = level_block - tiles_addr[tiles_buf_index[i]][3] + tiles_buf_hoffs[i];
            GraphicsUtil.drawClipped(g, img_tiles, px, my, Graphics.TOP | Graphics.LEFT, src_x, src_y, width, height);
        }
    }

    /**
     * Modes 1 to 6 are drawn before the cloud layer's end; drawFrontBoxes draws modes 7 and up
     * last, in front.
     */
    public final void drawBOXES() {
        for (int i = 0; i < 9; i++) {
            int mode;
            if ((mode = _level_boxes[i].mode) > 0 && mode < 7) {
                _level_boxes[i].draw(g);
            }
        }
    }

    public final void drawFrontBoxes() {
        for (int i = 0; i < 9; i++) {
            int mode;
            if ((mode = _level_boxes[i].mode) > 6) {
                _level_boxes[i].draw(g);
            }
        }
    }

    /**
     * Shifts by (-14, -12) so the 28x24 impact sprite centres on the point, draws it for one
     * frame, then clears it.
     */
    public final void drawPLAYERHit() {
        if (_tile_explosion_x >= 0) {
            _tile_explosion_x -= 14;
            _tile_explosion_y -= 12;
            GraphicsUtil.drawClipped(g, img_chars, _tile_explosion_x, _tile_explosion_y + screen_offset, Graphics.LEFT | Graphics.TOP, 126, 12, 28, 24);
            _tile_explosion_x = -1;
        }
    }

    /**
     * Draws the 64x64 hit sprite at the point set by hitPlayer, for one frame only.
     */
    public final void drawPLAYEREffect() {
        if (__tile_explosion_xx >= 0) {
            GraphicsUtil.drawClipped(g, img_chars, __tile_explosion_xx, __tile_explosion_yy + screen_offset, Graphics.TOP | Graphics.LEFT, 0, 0, 64, 64);
            __tile_explosion_xx = -1;
        }
    }

    /**
     * Takes the first free slot. When all nine are busy, the effect is dropped.
     */
    public static final void spawnEffect(int index, int x, int y) {
        for (int i = 0; i < 9; i++) {
            if (__pop_effects_index[i] == -1) {
                __pop_effects_index[i] = index;
                __pop_effects_fstage[i] = 0;
                __pop_effects_xpos[i] = x;
                __pop_effects_ypos[i] = y;
                return;
            }
        }
    }

    /**
     * Plays each effect over three frames, each narrower than the last: 72, 64 and 44 px wide,
     * moved 0, 2 and 7 px right. Each frame rises 6 px, and the slot is freed after the third. The
     * stored index only marks the slot busy; drawing does not read it.
     */
    public final void animate_effects() {
        for (int i = 0; i < 9; i++) {
            if (__pop_effects_index[i] != -1) {
                int sx = 0, sy = 0, w = 0, x = 0, y = 0;
                switch (__pop_effects_fstage[i]) {
                    case 0:
                        sx = 0;
                        sy = 96;
                        w = 72;
                        x = __pop_effects_xpos[i];
                        break;
                    case 1:
                        sx = 72;
                        sy = 96;
                        w = 64;
                        x = __pop_effects_xpos[i] + 2;
                        break;
                    case 2:
                        sx = 136;
                        sy = 96;
                        w = 44;
                        x = __pop_effects_xpos[i] + 7;
                        break;
                    default:
                        break;
                }
                y = __pop_effects_ypos[i];
                GraphicsUtil.drawClipped(g, img_chars, x, y + screen_offset,
                        Graphics.TOP | Graphics.LEFT, sx, sy, w, 70);
                __pop_effects_ypos[i] -= 6;
                __pop_effects_fstage[i]++;
                if (__pop_effects_fstage[i] > 2) {
                    __pop_effects_index[i] = -1;
                }
            }
        }
    }

    /**
     * Clears every active slot and counts each one off level_br_total. With addBonus, each target
     * adds 300 points, so three targets give 900. It also triggers the red flash and shake in
     * updateLevel.
     */
    static final void destroyAllBricks(boolean addBonus) {
        grenade_flash = true;
        for (int i = 0; i < 9; i++) {
            if (_level_boxes[i].mode != 0) {
                if (addBonus) {
                    game_bonus_money += 300;
                }
                _level_boxes[i].life = 0;
                if (_level_boxes[i].life <= 0) {
                    _level_boxes[i].mode = 0;
                    level_br_total--;
                }
            }
        }
    }

    /**
     * Draws the 40x40 or 22x22 crosshair centred on (x, y) by subtracting half its size.
     */
    static final void drawCrosshair(int x, int y, boolean is_large) {
        int src_x, src_y, sw, sh;
        if (is_large) {
            src_x = 64;
            src_y = 12;
            sw = 40;
            sh = 40;
        } else {
            src_x = 104;
            src_y = 14;
            sw = 22;
            sh = 22;
        }
        GraphicsUtil.drawClipped(g, img_chars, x - (sw >> 1), y - (sh >> 1), Graphics.TOP | Graphics.LEFT, src_x, src_y, sw, sh);
    }

    // armor absorbs the hit first; afterwards the player is briefly invulnerable
    public static final void hitPlayer(int bhit) {
        // rand() can be negative, so the remainders are folded to their absolute values: x in 0 to
        // 111 and y in 0 to level_block-65. level_block must be above 64, since 64 gives a
        // remainder by zero.
        __tile_explosion_xx = rand() % 112;
        __tile_explosion_yy = rand() % (level_block - 64);
        if (__tile_explosion_xx < 0) {
            __tile_explosion_xx = -__tile_explosion_xx;
        }
        if (__tile_explosion_yy < 0) {
            __tile_explosion_yy = -__tile_explosion_yy;
        }

        // The hit effect is always drawn, but damage applies only when the invulnerability from
        // the last hit has run out.
        if (hero_hit_timer == 0) {
            if (game_mode == 0) {
                bhit = (bhit * 10) / 10;
            }
            // While armor remains, health is untouched, even when the hit is larger than the armor
            // left. A hit of 20 removes 17 armor.
            if (hero_armor > 0) {
                hero_armor -= (bhit * 17) / 20;
                if (hero_armor < 0) {
                    hero_armor = 0;
                }
            } else {
                hero_health -= bhit;
            }
            // After a hit, mode 0 gives 10 invulnerable frames and mode 1 gives 5.
            if (game_mode == 0) {
                hero_hit_timer = 10;
                return;
            }
            hero_hit_timer = 5;
        }
    }

    /**
     * Puts the impact at the target's centre, moved by up to a quarter of its size either way,
     * because rand() can be negative. Width and height must be at least 4, or the remainder is by
     * zero.
     */
    public final void spawnPLAYERHit(int x, int y, int w, int h) {
        _tile_explosion_x = x + (w >> 1) + (rand() % (w >> 2));
        _tile_explosion_y = y + (h >> 1) + (rand() % (h >> 2));
    }

    /**
     * Draws the black bands above and below the play area, the HUD strip at hud_top, the health
     * and armor bars, the grenade digit and the score. The score is game_score plus this level's
     * bonus, drawn right to left from 8 px digit glyphs.
     */
    public final void drawHud() {

        resetClip();
        g.setColor(0);
        g.fillRect(0, 0, 176, screen_offset);
        g.fillRect(0, screen_offset + level_block,
                176, screen_offset + 32);
        GraphicsUtil.drawClipped(g, img_chars, 131, hud_top, Graphics.TOP | Graphics.LEFT, 0, 64, 45, 32);
        GraphicsUtil.drawClipped(g, img_chars, 143, hud_top, Graphics.TOP | Graphics.LEFT, 156, 64, 24, 32);
        // The grenade digit is hidden only while '*' is pending with no grenades left.
        if (TerMidlet.getPendingKey() != '*' || hero_has_grenade > 0)
            GraphicsUtil.drawClipped(g, img_chars, 167, hud_top + 10, Graphics.TOP | Graphics.LEFT, 64 + hero_has_grenade * 8, 0, 8, 12);
        GraphicsUtil.drawClipped(g, img_chars, 70, hud_top, Graphics.TOP | Graphics.LEFT, 0, 64, 61, 32);
        GraphicsUtil.drawClipped(g, img_chars, 0, hud_top, Graphics.TOP | Graphics.LEFT, 13, 64, 70, 32);
        g.setColor(0);
        g.fillRect(15, hud_top + 5, 54, 2);
        g.fillRect(15, hud_top + 5 + 22 - 2, 54, 2);

        g.fillRect(14, hud_top + 5 + 1, 2, 20);
        g.fillRect(15 + 53, hud_top + 5 + 1, 2, 20);
        g.setColor(0xff0000);
        // Health 90 of 180 gives a 25 px bar. Armor uses the same scale and is drawn over it.
        g.fillRect(17, hud_top + 8, (50 * hero_health) / 180, 16);

        if (hero_armor > 0) {
            g.setColor(0x0000ff);
            g.fillRect(17, hud_top + 8, (50 * hero_armor) / 180, 16);
        }
        GraphicsUtil.drawClipped(g, img_chars, 1, hud_top, Graphics.TOP | Graphics.LEFT, 144, 64, 12, 32);
        int money_total = game_score + game_bonus_money;
        // The first loop counts digits; 0 still counts as one digit.
        int ml = 0;
        do ml++;
        while ((money_total /= 10) > 0);
        // Centres the number near x 99. For 1234 there are 4 digits, so the ones digit goes at 115
        // and the others at 107, 99 and 91.
        int hz = 99 + (ml * 8) / 2;
        money_total = game_score + game_bonus_money;
        do {
            GraphicsUtil.drawClipped(g, img_chars, hz, hud_top + 10, Graphics.TOP | Graphics.LEFT,
                    64 + (money_total % 10) * 8, 0, 8, 12);
            hz -= 8;
        } while ((money_total /= 10) > 0);
    }

    /**
     * Type 1 rises 4 px per frame and types 2 and 3 fall 4 px per frame, each with its own sprite.
     * Any other type reuses the previous sprite and speed. The popup is centred on (px, py).
     */
    public static final void setPopup(int type, int px, int py) {
        switch (type) {
            case 1:
                popup_yvel = -4;
                popup_src_x = 64;
                popup_src_y = 52;
                popup_width = 42;
                popup_height = 12;
                break;
            case 2:
                popup_yvel = 4;
                popup_src_x = 156;
                popup_src_y = 64;
                popup_width = 24;
                popup_height = 32;
                break;
            case 3:
                popup_yvel = 4;
                popup_src_x = 144;
                popup_src_y = 64;
                popup_width = 12;
                popup_height = 32;
                break;
            default:
                break;
        }
        popup_dst_x = px - (popup_width >> 1);
        popup_dst_y = py - (popup_height >> 1);
    }

    /**
     * Moves the popup each frame until it leaves the play area above or below, then marks it
     * inactive with -255.
     */
    public final void update_messages() {

        if (popup_dst_x > -255) {
            GraphicsUtil.drawClipped(g, img_chars, popup_dst_x, popup_dst_y + screen_offset,
                    Graphics.TOP | Graphics.LEFT, popup_src_x, popup_src_y, popup_width, popup_height);
            popup_dst_y += popup_yvel;
            if (popup_dst_y > level_block || popup_dst_y < -popup_height) {
                popup_dst_x = -255;
            }
        }
    }

    /**
     * Builds the result text from strings 62 to 65, replacing the last with string 66 on the final
     * level or on death. It adds the health bonus and level bonus to game_score, so it must run
     * only once per level end.
     */
    public final boolean prepareResultScreen() {
        img_bg = loadImage(110);
        menuTitle = game_string[61];
        menuItems = new String[4];
        for (int i = 0; i < 4; ++i) {
            menuItems[i] = game_string[62 + i];
        }
        if (game_level + 1 == 15 || hero_health <= 0) {
            menuItems[3] = game_string[66];
        }
        if (hero_health > 0) {
            finalMessage = game_string[67];
        } else {
            finalMessage = game_string[68];
        }

        menuItems[0] += (" " + (game_level + 1));
        // Health left times 10000 (mode 0) or 15000 (mode 1), over 180. Full health in mode 0
        // gives 10000; 90 health in mode 1 gives 7500; death gives 0.
        cmd_bonus_medic = (hero_health > 0 ? hero_health
                : 0) * (game_mode == 0 ? 10000 : 15000) / 180;

        game_score += ((cmd_bonus_medic + game_bonus_money));

        return true;
    }

    /**
     * Nulls each element; a null array is allowed.
     */
    public static final void clearArray(Object[] arr) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            arr[i] = null;
        }
    }

    /**
     * Bonus after 0-based levels 2, 5, 8 and 11. Level 5 restores 90 health in mode 1 or 45 in
     * mode 0. Level 8 adds 90 armor and level 11 adds 180. Level 2 adds three grenades.
     * cmd_bonus_icon picks the 60 px icon drawRankScreen shows, and the caps below keep grenades
     * to one HUD digit.
     */
    public final boolean applyBonus() {
        img_bg = loadImage(110);
        img_menu_hud = loadImage(2);
        menuItems = new String[2];
        menuItems[0] = menuTitle = game_string[69];
        // cmd_timer starts at 0 because drawRankScreen counts it up to blink the icon.
        cmd_timer = 0;
        cmd_bonus_icon = 0;
        if (game_level == 5) {
            finalMessage = game_string[70];
            menuItems[1] = game_level == 5 ? (game_mode == 1 ? "+50%"
                    : "+25%")
                    : "+50%";
            hero_health += (180 / (game_level == 5 ? (game_mode == 1 ? 2
                    : 4)
                    : 2));
            cmd_bonus_icon = 0;
        } else if (game_level == 8 || game_level == 11) {
            finalMessage = game_string[71];
            menuItems[1] = game_level == 8 ? "+50%"
                    : "+100%";
            hero_armor += (180 / (game_level == 8 ? 2
                    : 1));
            cmd_bonus_icon = 1;
        } else if (game_level == 2) {
            finalMessage = game_string[72];
            menuItems[1] = "+3";
            hero_has_grenade += 3;
            cmd_bonus_icon = 2;
        }

        // The caps apply after every bonus, including health restored above 180.
        if (hero_health > 180) {
            hero_health = 180;
        }
        if (hero_armor > 180) {
            hero_armor = 180;
        }
        if (hero_has_grenade > 9) {
            hero_has_grenade = 9;
        }

        return true;
    }

    /**
     * Frees the text and background of the result screens.
     */
    public final void releaseResult() {
        img_bg = null;
        menuTitle = null;
        finalMessage = null;
        clearArray(menuItems);
        menuItems = null;
    }

    /**
     * Text fades in from black while cmd_timer goes from 40 to 31, stays white down to 21, then
     * fades to dark red. At 35 the grey is 255*5/30 = 42. The screen ends on -7, FIRE or when the
     * timer reaches 0. It returns 19 for a score that ranks in the table and 1 otherwise.
     */
    public final int drawCountdown() {
        clearScreen();
        if (cmd_timer > 30) {
            int col = 0xff * (40 - cmd_timer) / 30;
            g.setColor(col, col, col);
        } else if (cmd_timer > 20) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0xff * cmd_timer / 20, 0x32 * cmd_timer / 20, 0x32 * cmd_timer / 20);
        }
        g.setFont(TerMidlet.boldFont);
        drawCenter(game_string[75], 101 - TerMidlet.boldFont.getHeight() * 7 / 5);
        drawCenter(game_string[76], 101);
        cmd_timer--;
        int key;
        // The timer test is for equality, so the timer must start above 0 for the timeout to fire.
        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE && cmd_timer != 0) {
            return -1;
        }
        if (HighScores.rankOf(game_score) >= 0) {
            return 19;
        }
        return 1;
    }

    /**
     * Shows string 77 until -7, FIRE or cmd_timer reaching 0, then returns 14.
     */
    public final int drawRestart() {
        clearScreen();

        g.setFont(TerMidlet.boldFont);
        g.setColor(0xffffff);
        g.drawString(game_string[77], 88, 101 - TerMidlet.boldFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        cmd_timer--;
        int key;
        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE && cmd_timer != 0) {
            return -1;
        }
        return 14;
    }

    /**
     * Tiles img_bg across the top and again at y 174. The title is drawn at y 4 and the optional
     * subtitle at y 178, each as a black shadow under red text.
     */
    public static final void drawMessage(String title,
                                         String subtitle) {
        g.setClip(0, 0, 176, 202);
        clearScreen();
        // The image width must be above 0, or this loop does not end.
        for (int ix = 0; ix < 176; ix += img_bg.getWidth()) {
            drawAt(img_bg, ix, 0);
            drawAt(img_bg, ix, 174);
        }
        g.setFont(TerMidlet.defaultFont);
        g.setColor(0);
        drawCenterShadow(title, 4);
        if (subtitle != null) {
            drawCenterShadow(subtitle, 178);
        }
        g.setColor(0xff0000);
        drawCenter(title, 4);
        if (subtitle != null) {
            drawCenter(subtitle, 178);
        }
    }

    /**
     * Shows the level result. Rows 1 and 2 show the level bonus and the health bonus, and the last
     * row shows the total score in bold red. It returns 20 after the final level won, 17 to go
     * straight to the next level, 18 after levels 2, 5, 8 and 11 (the bonus screen advances the
     * level), and 10 on death.
     */
    public final int drawScoreScreen() {
        drawMessage(menuTitle, finalMessage);
        int emblem_y = img_bg.getHeight();
        Image emblem = loadImage(84);
        g.drawImage(emblem, 88, emblem_y,
                Graphics.HCENTER | Graphics.TOP);
        int menu_offs = emblem_y + (emblem.getHeight() + 2);
        g.setColor(0xffffff);
        g.setFont(TerMidlet.boldFont);

        g.drawString(menuItems[0], 88, menu_offs, Graphics.HCENTER | Graphics.TOP);
        menu_offs += TerMidlet.boldFont.getHeight();
        // The spare height is split into gaps. When it is negative, the rows are anchored just
        // above the bottom band with no gaps.
        int score_display_height = 202
                - menu_offs - img_bg.getHeight() - (menuItems.length)
                * TerMidlet.defaultFont.getHeight();
        int group_offs;
        int score_offs;
        if ((group_offs = score_display_height / ((menuItems.length) + 2)) < 0) {
            score_offs = 202
                    - (menuItems.length) * TerMidlet.defaultFont.getHeight()
                    - img_bg.getHeight();

            group_offs = 0;
        } else {
            score_offs = menu_offs + group_offs / 2;
        }
        // Row 0 was drawn above with the level number, so the loop starts at 1.
        for (int i = 1; i < menuItems.length; i++) {
            int var;
            switch (i) {
                case 1:
                    var = game_bonus_money;
                    break;
                case 2:
                    var = cmd_bonus_medic;
                    break;

                default:
                    var = game_score;
                    break;
            }
            if (i == menuItems.length - 1) {
                g.setFont(TerMidlet.boldFont);
                g.setColor(0xff0000);
                score_offs += group_offs;
            } else {
                g.setFont(TerMidlet.defaultFont);
                g.setColor(0xffffff);
            }

            score_offs += (g.getFont().getHeight() + group_offs);

            g.drawString(( menuItems[i] + " " + var),
                    88, score_offs, Graphics.HCENTER | Graphics.TOP);
            g.setFont(TerMidlet.listFont);
        }
        int key;
        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE) {
            return -1;
        }
        // Only the input keys leave this screen; without them it redraws each frame.
        if (game_level + 1 >= 15 && hero_health > 0) {
            return 20;
        }
        if (hero_health > 0) {
            if (game_level != 2 && game_level != 5 && game_level != 8
                    && game_level != 11) {
                game_level++;
                return 17;
            }
            return 18;
        }
        return 10;
    }

    /**
     * Shows the bonus earned, with the icon blinking off one frame in five for the first 25
     * frames. On -7 or FIRE it advances the level and returns 17.
     */
    public final int drawRankScreen() {
        drawMessage(menuTitle, finalMessage);
        int emblem_y = img_bg.getHeight() + 2;

        // cmd_timer counts up here, from the 0 that applyBonus set.
        cmd_timer++;
        // The emblem is drawn only when the space left under the text exceeds its height.
        int space = 202 - emblem_y - g.getFont().getHeight()
                - img_bg.getHeight() - img_menu_hud.getHeight() - menuItems.length
                * TerMidlet.boldFont.getHeight();

        if (space > 0) {
            Image emblem = loadImage(84);
            if (space > emblem.getHeight()) {
                g.drawImage(emblem, 88, emblem_y, Graphics.HCENTER | Graphics.TOP);
                emblem_y += emblem.getHeight();
                space -= emblem.getHeight();
            }
        }

        g.setColor(0xffffff);
        g.setFont(TerMidlet.boldFont);

        g.drawString(menuItems[0], 88, emblem_y, Graphics.HCENTER | Graphics.TOP);
        int offset = space / (menuItems.length + 3);

        for (int i = 1; i < menuItems.length; i++) {
            emblem_y += (g.getFont().getHeight() + offset);

            if (i == menuItems.length - 1) {
                // the bonus icon strip is 60 pixels per item; show the one earned, blinking
                g.setClip(58, emblem_y, 60, 100);

                // The clip shows a 60 px window, and shifting the strip left by 60 px per index
                // shows icon 0, 1 or 2.
                if (cmd_timer % 5 < 4 || cmd_timer > 25) {
                    drawAt(img_menu_hud, 58 - 60 * cmd_bonus_icon,
                            emblem_y);
                }

                resetClip();
                emblem_y += img_menu_hud.getHeight();

                g.setFont(TerMidlet.boldFont);
                g.setColor(0xff0000);
                if (offset > 0) {
                    emblem_y += offset;
                }
            } else {
                g.setFont(TerMidlet.defaultFont);
                g.setColor(0xffffff);
            }

            g.drawString(menuItems[i], 88, emblem_y, Graphics.HCENTER | Graphics.TOP);

            if (i == menuItems.length - 1) {
                g.setFont(TerMidlet.listFont);
            }
        }

        int key;
        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE) {
            return -1;
        }
        // The bonus levels advance here because drawScoreScreen did not advance them.
        game_level++;
        return 17;
    }

    public final boolean loadMenuAssets() {
        img_bg = loadImage(58);
        img_menu_hud = loadImage(108);
        return true;
    }

    public final boolean initTextBox() {
        String[] userText = new String[3];
        for (int i = 0; i < 3; i++) {
            userText[i] = game_string[32 + i];
        }
        Highscore_textbox = new NameInput(game_string[35],
                userText, (current_player_name == null) ? ""
                        : current_player_name);
        img_bg = loadImage(110);
        return true;
    }

    /**
     * Records a new personal best and saves it. When the score ranks in the table, it builds the
     * congratulation lines.
     */
    public final boolean prepareRankResult() {
        if (game_score > game_highest_score) {
            game_highest_score = game_score;
            saveData();
        }
        int rank;
        // Rank 0 gets strings 16, 19 and 20; ranks 1 and 2 get strings 21 or 22. Lower ranks get
        // the rank number plus one, then string 23. A rank below 0 leaves menuItems as it was.
        if ((rank = HighScores.rankOf(game_score)) >= 0) {
            finalMessage = menuTitle = ((rank == 0) ? game_string[16]
                    : game_string[17]);
            menuItems = new String[3];
            menuItems[0] = game_string[18];
            if (rank == 0) {
                menuItems[0] += game_string[19];

                menuItems[1] = game_string[20];
            } else {
                if (rank == 1) {
                    menuItems[0] += game_string[21];

                } else if (rank == 2) {
                    menuItems[0] += game_string[22];

                } else {
                    menuItems[0] = menuItems[0] + (rank + 1) + game_string[23];
                }

                menuItems[1] = game_string[24];
            }
            menuItems[2] = (game_score) + "!!!";
        }
        img_bg = loadImage(110);
        return true;
    }

    /**
     * Frees the menu images and the name input.
     */
    public final void releaseMenu() {
        img_bg = null;
        img_menu_hud = null;
        Highscore_textbox = null;
    }

    /**
     * Fills the whole screen black and leaves black as the current colour.
     */
    public static final void clearScreen() {
        g.setColor(0);
        g.fillRect(0, 0, 176, 202);
    }

    /**
     * Centres img_menu_hud at (101, 114) when both images fit in 176 px of height, and otherwise
     * anchors it to the bottom. It returns 12 on -7 or FIRE.
     */
    public final int drawTitle() {
        int key;

        clearScreen();
        if (img_bg.getHeight() + img_menu_hud.getHeight() < 176) {
            g.drawImage(img_menu_hud, 101, 114, Graphics.HCENTER | Graphics.VCENTER);

        } else {
            g.drawImage(img_menu_hud, 88, 202, Graphics.BOTTOM
                            | Graphics.HCENTER);

        }
        g.drawImage(img_bg, 88, 0, Graphics.TOP
                | Graphics.HCENTER);

        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE) {
            return -1;
        }

        return 12;
    }

    /**
     * Draws the name prompt and feeds it one key per frame. It returns 0 while editing and 1 after
     * saving the name.
     */
    public final int runTextBox() {
        // State 100 is set before the key, so a state other than 100 afterwards means this key
        // ended the input.
        Highscore_textbox.state = 100;
        Highscore_textbox.drawPrompt(g);
        int key;
        if ((key = TerMidlet.getPendingKey()) != -1) {
            Highscore_textbox.onKey(key);
        }
        if (Highscore_textbox.state == 100) {
            return 0;
        }
        current_player_name = Highscore_textbox.text;
        saveData();

        return 1;
    }

    /**
     * Lists menuItems under the emblem with equal gaps: the spare height is divided by the count
     * plus one. It returns 1 on -7 or FIRE, -1 on -6, and 0 otherwise, including when no key is
     * pending.
     */
    public final int drawResultList() {
        drawMessage(menuTitle, finalMessage);
        int emblem_y = img_bg.getHeight();
        Image emblem;
        g.drawImage(emblem = loadImage(84), 88, emblem_y,
                Graphics.HCENTER | Graphics.TOP);
        emblem_y += emblem.getHeight();
        g.setColor(0xffffff);
        g.setFont(TerMidlet.boldFont);
        int menu_height = 202 - emblem_y - img_bg.getHeight() - menuItems.length
                * TerMidlet.boldFont.getHeight();
        int offsMult = menu_height / (menuItems.length + 1);
        emblem_y += offsMult;
        for (int i = 0; i < menuItems.length; i++) {
            g.drawString(menuItems[i], 88,
                    emblem_y, Graphics.HCENTER | Graphics.TOP);
            emblem_y += g.getFont().getHeight() + offsMult;
        }
        int key;
        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE) {
            if (key == -6) {
                return -1;
            }
            return 0;
        }

        return 1;
    }

    /**
     * Returns false if either intro image is missing.
     */
    public final boolean loadIntro() {
        img_bg = loadImage(108);
        img_menu_hud = loadImage(57);
        screen_timer = 0;
        return (img_bg != null && img_menu_hud != null);
    }

    /**
     * Runs the intro by frame count. From 21 to 65, two 24x17 windows show rows of img_menu_hud;
     * from 66 on they show the third row and string 78. After frame 80 the picture slides down.
     * The intro ends on -7, FIRE, -6 or after 120 frames, returning 19 when the score ranks and 1
     * otherwise.
     */
    public final int drawIntro() {
        screen_timer++;
        int wx = ((176 - img_bg.getWidth()) >> 1);
        int wy = ((202 - img_bg.getHeight()) >> 1) - 10;
        g.setClip(0, 0, 176, 202);
        clearScreen();
        // The slide adds (t-80)/20 of the distance to the bottom, so by frame 100 the picture top
        // reaches y 202.
        if (screen_timer > 80) {
            wy = (((202 - img_bg.getHeight()) >> 1) - 10);
            wy += ((202 - wy) * 5
                    * (screen_timer - 80) / 100);
        }
        g.drawImage(img_bg, wx, wy, Graphics.TOP | Graphics.LEFT);
        if (screen_timer > 20) {
            g.setClip(21 + wx, 63 + wy, 24, 17);
            if (screen_timer < 60) {
                // In each 13-frame cycle, phase 1 shows the second row (shifted up 17 px), phases
                // 2 and 3 show the first row, and the other phases show nothing.
                if ((screen_timer % 13 != 0)) {
                    if (screen_timer % 13 == 1) {
                        drawAt(img_menu_hud, wx + 21, wy + 63 - 17);
                        g.setClip(67 + wx, 59 + wy, 24, 17);
                        drawAt(img_menu_hud, wx + 67 - 24, wy + 59 - 17);
                    } else if (screen_timer % 13 < 4) {
                        drawAt(img_menu_hud, wx + 21, wy + 63);
                        g.setClip(67 + wx, 59 + wy, 24, 17);
                        drawAt(img_menu_hud, wx + 67 - 24, wy + 59);
                    }
                }
            } else if (screen_timer < 63) {
                drawAt(img_menu_hud, wx + 21, wy + 63);
                g.setClip(67 + wx, 59 + wy, 24, 17);
                drawAt(img_menu_hud, wx + 67 - 24, wy + 59);
            } else if (screen_timer < 66) {
                drawAt(img_menu_hud, wx + 21, wy + 63 - 17);
                g.setClip(67 + wx, 59 + wy, 24, 17);
                drawAt(img_menu_hud, wx + 67 - 24, wy + 59 - 17);
            } else {
                drawAt(img_menu_hud, wx + 21, wy + 63 - 34);
                g.setClip(67 + wx, 59 + wy, 24, 17);
                drawAt(img_menu_hud, wx + 67 - 24, wy + 59 - 34);
                g.setColor(0x0000ff);
                g.setClip(0, 0, 176, 202);
                g.drawString(game_string[78], 88,
                        202 - g.getFont().getHeight() - 1,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
        int key;
        // Past frame 120 the intro ends even without a key.
        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE && key != -6
                && screen_timer <= 120) {
            return -1;
        }
        if (HighScores.rankOf(game_score) >= 0) {
            return 19;
        }
        return 1;
    }

    /**
     * Creates a black box with a blue inner outline (colour 255) and a white outer outline shifted
     * up and left by 1 px. It is sized by the caller to fit text plus 8 px.
     */
    public final Image createFrame(int width, int height) {
        Image img = Image.createImage(width, height);
        Graphics gr = img.getGraphics();
        gr.setColor(0);
        gr.fillRect(0, 0, img.getWidth(), img.getHeight());
        gr.setColor(255);
        gr.drawRect(1, 1, img.getWidth() - 2,
                img.getHeight() - 2);
        gr.setColor(0xffffff);
        gr.drawRect(0, 0, img.getWidth() - 2,
                img.getHeight() - 2);
        return img;
    }

    /**
     * cmd_timer -1 marks the select screen as waiting for a choice. Mode 0 is preselected, and the
     * frame is sized from the first item's width.
     */
    public final boolean initSelectMenu() {
        cmd_timer = -1;
        menuItems = new String[2];
        menuItems[0] = game_string[25];
        int btn_width = TerMidlet.boldFont.stringWidth(menuItems[0]);
        menuItems[1] = game_string[26];
        game_mode = 0;
        img_middle = loadImage(108);
        img_menu_hud = createFrame(btn_width + 8,
                TerMidlet.defaultFont.getHeight() * 2 + 8);
        img_bg = loadImage(110);

        return true;
    }

    /**
     * The two-line notice and its frame are built only for level 0 while hero_lifes is above 0,
     * sized to the wider line.
     */
    public final boolean initLevelCard() {
        img_level_label = loadImage(60);
        img_level_digits = loadImage(105);
        cmd_timer = 30;

        if (game_level == 0 && hero_lifes > 0) {
            menuItems = new String[2];
            menuItems[0] = game_string[36];
            menuItems[1] = game_string[37];
            int notice_width;
            if ((notice_width = TerMidlet.defaultFont
                    .stringWidth(menuItems[0])) < TerMidlet.defaultFont
                    .stringWidth(menuItems[1])) {
                notice_width = TerMidlet.defaultFont
                        .stringWidth(menuItems[1]);
            }
            img_bg = createFrame(notice_width + 8,
                    TerMidlet.defaultFont.getHeight() * 2 + 8);
        }

        screen_timer = 0;
        return true;
    }

    /**
     * Frees the select screen's images and text.
     */
    public final void releaseSelectMenu() {
        img_bg = null;
        img_menu_hud = null;
        img_middle = null;
        clearArray(menuItems);
        menuItems = null;
    }

    /**
     * Each release uses up one notice showing; hero_lifes stops at 0.
     */
    public final void releaseNotice() {
        img_bg = null;
        img_level_label = null;
        menuItems = null;
        if (hero_lifes > 0) {
            hero_lifes--;
        }

        System.gc();
    }

    /**
     * Draws the difficulty choice with the selected item in red. UP or '2' selects mode 0, DOWN or
     * '8' selects mode 1, and -6 returns 1. -7 or FIRE sets a 10-frame delay, after which the
     * screen returns 17.
     */
    public final int drawSelectMenu() {

        g.setFont(TerMidlet.defaultFont);
        int h = TerMidlet.defaultFont.getHeight();
        int hx = (176 - img_menu_hud.getWidth()) >> 1;
        g.setClip(0, 0, 176, 202);

        clearScreen();
        g.drawImage(img_middle, 88,
                101 + img_bg.getHeight() / 2, Graphics.HCENTER
                        | Graphics.VCENTER);
        drawAt(img_bg, 0, 0);
        drawAt(img_bg, img_middle.getWidth(), 0);
        g.setFont(TerMidlet.defaultFont);
        drawCenterShadow(game_string[87], 4);
        g.setColor(0xff0000);
        drawCenter(game_string[87], 4);

        // after confirming, the screen stays a few frames before moving on
        if (cmd_timer == 0) {
            return 17;
        }
        // During the delay the choice is frozen and the items are not drawn.
        if (cmd_timer > 0) {
            cmd_timer--;
            return -1;
        }
        drawAt(img_menu_hud, hx, 101 - 3);
        if (game_mode == 1) {
            g.setColor(0);
            drawCenterShadow(menuItems[0], 101);
            g.setColor(33, 0, 0);
            drawCenterShadow(menuItems[1], 101 + h + 2);
            g.setColor(0xffffff);
            drawCenter(menuItems[0], 101);
            g.setColor(0xff0000);
            drawCenter(menuItems[1], 101 + h + 2);
        } else {
            g.setColor(33, 0, 0);
            drawCenterShadow(menuItems[0], 101);
            g.setColor(0);
            drawCenterShadow(menuItems[1], 101 + h + 2);
            g.setColor(0xff0000);
            drawCenter(menuItems[0], 101);
            g.setColor(0xffffff);
            drawCenter(menuItems[1], 101 + h + 2);
        }
        // '2' and '8' are the keypad equivalents of UP and DOWN.
        switch (TerMidlet.getPendingKey()) {
            case -7:
            case Canvas.FIRE:
                cmd_timer = 10;
                break;
            case -6:
                return 1;
            case Canvas.UP:
            case '2':
                game_mode = 0;
                break;
            case Canvas.DOWN:
            case '8':
                game_mode = 1;
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Draws the level behind a label with the level number and the optional notice. It returns 8
     * after 30 frames or on -7 or FIRE.
     */
    public final int drawLevelCard() {
        draw_background();
        drawHud();
        resetClip();

        if (game_level == 0 && hero_lifes > 0) {
            int h = TerMidlet.listFont.getHeight();
            int sx = (176 - img_bg.getWidth()) / 2;
            int y = 10 + screen_offset;
            g.setFont(TerMidlet.listFont);
            drawAt(img_bg, sx, y - 3);
            g.setColor(0);
            drawCenterShadow(menuItems[0], y);
            drawCenterShadow(menuItems[1], y + h + 2);
            g.setColor(0xffffff);
            drawCenter(menuItems[0], y);
            drawCenter(menuItems[1], y + h + 2);
        }
        int chw;
        // Two digits are needed from level 10 on. The label shifts left so the number stays
        // centred: 18 px of glyphs instead of 11.
        if (game_level + 1 > 9) {
            chw = (176 - (img_level_label.getWidth() + 18)) >> 1;
        } else {
            chw = (176 - (img_level_label.getWidth() + 11)) >> 1;
        }
        // Level index 11 shows "12": glyph 1 (source x 14) and then glyph 2 (source x 28). With 15
        // levels, the tens digit is always 1.
        int chh = ((level_block - img_level_label.getHeight()) >> 1) + 3
                + screen_offset;
        drawAt(img_level_label, chw, chh);
        chw += (img_level_label.getWidth() + 4);
        chh += 2;
        // level number drawn from a strip of 14-pixel digits
        if (game_level + 1 > 9) {
            GraphicsUtil.drawClipped(g, img_level_digits, chw, chh, Graphics.TOP | Graphics.LEFT, 14, 0, 14, 24);
            chw += 14;
            GraphicsUtil.drawClipped(g, img_level_digits, chw, chh, Graphics.TOP | Graphics.LEFT, ((game_level + 1) % 10) * 14, 0, 14, 24);

        } else {
            GraphicsUtil.drawClipped(g, img_level_digits, chw, chh, Graphics.TOP | Graphics.LEFT, (game_level + 1) * 14, 0, 14, 24);
        }
        // The card auto-advances after 30 frames.
        screen_timer++;
        if (screen_timer > 30) {
            return 8;
        }
        int key;
        if ((key = TerMidlet.getPendingKey()) != -7 && key != Canvas.FIRE) {
            return -1;
        }
        return 8;
    }

    /**
     * Centres on x 88, the middle of the 176 px screen; a null string draws nothing.
     */
    public static final void drawCenter(String s, int y) {
        if (s != null) {
            g.drawString(s, 88, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws 1 px right and down of drawCenter, so drawing this first in a dark colour gives text a
     * drop shadow.
     */
    public static final void drawCenterShadow(String s, int y) {
        if (s != null) {
            g.drawString(s, 89, y + 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Fills the screen in whatever colour the caller set, then centres img_bg.
     */
    private void drawSplash() {
        g.fillRect(0, 0, 176, 202);
        g.drawImage(img_bg, 88, 101, Graphics.HCENTER | Graphics.VCENTER);
    }
}
