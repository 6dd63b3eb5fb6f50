/*
 * Loads one dungeon's rules from Shift-JIS text files under Config's path and answers per-floor
 * questions about them for the display. get builds each instance in a fixed order: built-in
 * monster and item tables from class-path resources, then an optional base dungeon named in
 * header.txt, then base.txt, floor.txt (read twice, first for the bonus-floor count), item.txt,
 * monster.txt and the config files, so later data overwrites or adds to earlier data. Every loader
 * writes into shared synchronized maps, above all floorMap, which keeps one Floor per floor number
 * with nested BonusFloor entries; floor 0 holds a catalogue of every known monster and item with
 * marker values. The count, rate and special getters read floorMap directly, while the two list
 * builders go through getFloor's loop mapping and refill shared observable lists on each call.
 * Every loader but the header one skips '//' lines, joins quoted text that spans lines and follows
 * 'include' lines into another directory.
 */
package jp.s4x.nanakamonster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Instances come only from get(dir), as the constructor is private, and the getters hand out the
 * live maps, lists and calculators rather than snapshots.
 */
public class Dungeon {
    // モンスターのデータ
    private Map<String, MonsterData> monsterDataMap = Collections
            .synchronizedMap(new LinkedHashMap<>());
    // アイテムのデータ
    private Map<String, ItemData> itemDataMap = Collections
            .synchronizedMap(new LinkedHashMap<>());
    // モンスター一覧用のニックネーム
    private Map<String, String> nickNameDataMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    // アイテム一覧用の名前
    private Map<String, String> itemNameDataMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    /**
     * Display names from the seventh column of config_item.txt, keyed by item name;
     * getAppearsItemDataList shows them in place of the item's own name when present.
     */
    public Map<String, String> getItemNameDataMap() {
        return itemNameDataMap;
    }

    // 魂の壺の効果
    private Map<String, InEffect> inEffectMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    /**
     * Keyed by one-character codes; initAbility puts the defaults and includeConfigAbility
     * replaces entries by item name afterwards.
     */
    public Map<String, InEffect> getInEffectMap() {
        return inEffectMap;
    }

    // 武器の特効ダメージ％
    private Map<String, Double> inDamageMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    /**
     * Weapon special-damage percentages, 50 or 100 by default, replaced per code by 武器 lines in
     * config_ability.txt.
     */
    public Map<String, Double> getInDamageMap() {
        return inDamageMap;
    }

    // 盾の効果％
    private Map<String, Double> in2DamageMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    /**
     * Shield percentages; only the 界 key exists by default.
     */
    public Map<String, Double> getIn2DamageMap() {
        return in2DamageMap;
    }

    // 武器のダメージ加算
    private Map<String, Double> inDamagePlusMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    /**
     * Flat damage additions per weapon code; 武器 lines in config_ability.txt replace them by item
     * name.
     */
    public Map<String, Double> getInDamagePlusMap() {
        return inDamagePlusMap;
    }

    // 盾の効果加算
    private Map<String, Double> in2DamagePlusMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    /**
     * Flat shield additions for the ま and 強 codes, replaced by 盾 lines in config_ability.txt.
     */
    public Map<String, Double> getIn2DamagePlusMap() {
        return in2DamagePlusMap;
    }

    // 通常最終階
    private int lastFloor = 100;

    /**
     * 100 unless base.txt has a 目標階数 line, which sets it to the largest number listed; the floor,
     * item and monster loaders use it as the default end of a floor range, which is why base.txt
     * is read before them.
     */
    public int getLastFloor() {
        return lastFloor;
    }

    /**
     * Every distinct floor number from 目標階数 lines in the order first met, while lastFloor keeps
     * only the largest.
     */
    private List<Integer> lastFloors = new ArrayList<>();

    public List<Integer> getLastFloors() {
        return lastFloors;
    }

    // ボーナス最終階
    private int bonusLastFloor = -1;

    /**
     * -1 until preIncludeFloor reads an existing floor.txt, which sets it from the last ボーナスフロア階数
     * line or to 1 when there is none; includeFloor clips bonus-floor ranges to it and its
     * whole-range bonus loops run from 1 up to it.
     */
    public int getBonusLastFloor() {
        return bonusLastFloor;
    }

    // 魂モンスターが憑依できるか
    public boolean hyoui = false;

    // ダメージ計算式
    private Calculator damageCalc = new Calculator();

    /**
     * Compiled with a default formula in loadBaseData and recompiled by a ダメージ計算式 line in
     * base.txt, which may also set its min and max.
     */
    public Calculator getDamageCalculator() {
        return damageCalc;
    }

    // 魂モンスター捕獲率計算式
    private Calculator scoutCalc = new Calculator();

    /**
     * Starts from the default capture formula in loadBaseData; a 魂モンスター捕獲率計算式 line in base.txt has
     * its text turned into a division before it is compiled here.
     */
    public Calculator getScoutCalculator() {
        return scoutCalc;
    }

    // ダメージブレ
    // 分母
    private double Denominator = 100;

    /**
     * With the defaults the damage bounds are 80 and 120 over 100; floor.txt's ダメージ範囲 line sets
     * the two numerators and ダメージ範囲の分母 this denominator.
     */
    public double getDenominator() {
        return Denominator;
    }

    // 分子min
    private double Numerator_MIN = 80;

    public double getNumerator_MIN() {
        return Numerator_MIN;
    }

    // 分子 max
    private double Numerator_MAX = 120;

    public double getNumerator_MAX() {
        return Numerator_MAX;
    }

    // プレイヤーレベル限界
    private int Limit_Lv = 99;

    /**
     * Set from floor.txt's 限界レベル line, 99 otherwise.
     */
    public int getLimitLv() {
        return Limit_Lv;
    }

    // プレイヤーM.P.限界
    private int Limit_Mp = 999;

    /**
     * Only the initializer assigns this value in this class.
     */
    public int getLimitMp() {
        return Limit_Mp;
    }

    // 敵の限界レベル
    private int Limit_MonsterLv = 99;

    /**
     * Set from floor.txt's 敵の限界レベル line, 99 otherwise.
     */
    public int getLimitMonsterLv() {
        return Limit_MonsterLv;
    }

    // loopA階を超えるとループ
    private int loopA = 100;
    /**
     * Floor loopA + 1 maps to loopB, the next one to loopB + 1, and floors past loopC repeat the
     * stretch from loopB to loopC; getFloor does the mapping. base.txt sets all three
     * together or none of them.
     */
    private int loopB = 1;
    private int loopC = 100;

    // 個数を文字列で
    public String getItemCount(int floor, int bonusFloor) {
        // Looks the floor number up in floorMap as given, without getFloor's loop mapping, so a
        // floor above loopA that was never stored gives null.
        if (!floorMap.containsKey(floor)) {
            return null;
        }
        // -1 selects the main floor; the result is min～max text such as 3～5, built from the counts
        // set by アイテム配置数 lines or whatever a new Floor held.
        if (bonusFloor == -1) {
            return floorMap.get(floor).itemCountMin + "～" + floorMap.get(floor).itemCountMax;
        } else {
            // An undefined bonus floor gives null instead of falling back to the main floor,
            // unlike the rate getters below.
            if (!floorMap.get(floor).bonusFloors.containsKey(bonusFloor)) {
                return null;
            }
            return floorMap.get(floor).bonusFloors.get(bonusFloor).itemCountMin + "～"
                    + floorMap.get(floor).bonusFloors.get(bonusFloor).itemCountMax;
        }
    }

    // 個数を文字列で
    public String getMonsterCount(int floor, int bonusFloor) {
        // Same lookup as getItemCount, over the counts set by モンスター配置数 lines.
        if (!floorMap.containsKey(floor)) {
            return null;
        }
        if (bonusFloor == -1) {
            return floorMap.get(floor).monsterCountMin + "～" + floorMap.get(floor).monsterCountMax;
        } else {
            if (!floorMap.get(floor).bonusFloors.containsKey(bonusFloor)) {
                return null;
            }
            return floorMap.get(floor).bonusFloors.get(bonusFloor).monsterCountMin + "～"
                    + floorMap.get(floor).bonusFloors.get(bonusFloor).monsterCountMax;
        }
    }

    // ボーナス階段発生率
    public int getBonusKaidan(int floor, int bonusFloor) {
        // 0 when the floor was never stored; like the other getters here it does not go through
        // getFloor.
        if (!floorMap.containsKey(floor)) {
            return 0;
        }
        Floor aryFloor = floorMap.get(floor);
        BonusFloor aryBonusFloor = null;
        // A defined bonus floor's value wins outright, with no negative-means-unset fallback as in
        // getSuiro; -1 or an undefined bonus number uses the main floor's rate.
        if (aryFloor.bonusFloors.containsKey(bonusFloor)) {
            aryBonusFloor = aryFloor.bonusFloors.get(bonusFloor);
        }
        if (aryBonusFloor != null) {
            return aryBonusFloor.BonusKaidan;
        } else {
            return aryFloor.BonusKaidan;
        }
    }

    // 水路比率
    public int getSuiro(int floor, int bonusFloor, int from) {
        // from picks what is returned: 0 the water rate, 1 the ice share, 2 the lava rate; any
        // other value gives 0.
        if (!floorMap.containsKey(floor)) {
            return 0;
        }
        Floor aryFloor = floorMap.get(floor);
        BonusFloor aryBonusFloor = null;
        if (aryFloor.bonusFloors.containsKey(bonusFloor)) {
            aryBonusFloor = aryFloor.bonusFloors.get(bonusFloor);
        }
        int suiro = 0;
        int koori = 0;
        int yougan = 0;
        if (aryBonusFloor != null) {
            // A negative bonus value counts as unset and the main floor's value is taken instead,
            // field by field.
            suiro = aryBonusFloor.suiro < 0 ? aryFloor.suiro : aryBonusFloor.suiro;
            koori = aryBonusFloor.koori < 0 ? aryFloor.koori : aryBonusFloor.koori;
            yougan = aryBonusFloor.yougan < 0 ? aryFloor.yougan : aryBonusFloor.yougan;
        } else {
            suiro = aryFloor.suiro;
            koori = aryFloor.koori;
            yougan = aryFloor.yougan;
        }
        // Without water no ice or lava share is reported, whatever their own rates are.
        if (suiro == 0) {
            return 0;
        }
        // Ice takes its share only of what lava leaves: lava 20 and ice 50 give (100 - 20) * 50 /
        // 100 = 40, with integer division truncating any remainder.
        koori = (100 - yougan) * koori / 100;
        switch (from) {
            case 0:
                return suiro;
            case 1:
                return koori;
            case 2:
                return yougan;
        }
        return 0;
    }

    // 特殊フロア
    public Map<String, InEffect> getSpecial(int floor, int bonusFloor) {
        // Returns a new map on each call, so callers can change it without touching floor data;
        // the InEffect objects in it are the stored ones.
        if (!floorMap.containsKey(floor)) {
            return null;
        }
        Floor aryFloor = floorMap.get(floor);
        BonusFloor aryBonusFloor = null;
        if (aryFloor.bonusFloors.containsKey(bonusFloor)) {
            aryBonusFloor = aryFloor.bonusFloors.get(bonusFloor);
        }
        // Main-floor effects go in first so that a bonus-floor entry with the same title replaces
        // them, and the LinkedHashMap keeps file order.
        Map<String, InEffect> aryResult = Collections.synchronizedMap(new LinkedHashMap<>());
        for (String title : aryFloor.special.keySet()) {
            aryResult.put(title, aryFloor.special.get(title));
        }
        if (aryBonusFloor != null) {
            for (String title : aryBonusFloor.special.keySet()) {
                aryResult.put(title, aryBonusFloor.special.get(title));
            }
        }
        return aryResult;
    }

    // 店・モンスターハウス・特殊モンスターハウス
    public double getShopAndMH(int floor, int bonusFloor, int from) {
        // from: 0 shop rate, 1 monster house rate, 2 special monster house rate; other values give
        // 0.
        if (!floorMap.containsKey(floor)) {
            return 0;
        }
        Floor aryFloor = floorMap.get(floor);
        BonusFloor aryBonusFloor = null;
        if (aryFloor.bonusFloors.containsKey(bonusFloor)) {
            aryBonusFloor = aryFloor.bonusFloors.get(bonusFloor);
        }
        // For the shop and monster house rates a negative bonus value falls back to the main
        // floor's value.
        switch (from) {
            case 0:
                if (aryBonusFloor != null) {
                    return aryBonusFloor.Shop < 0 ? aryFloor.Shop : aryBonusFloor.Shop;
                } else {
                    return aryFloor.Shop;
                }
            case 1:
                if (aryBonusFloor != null) {
                    return aryBonusFloor.MH < 0 ? aryFloor.MH : aryBonusFloor.MH;
                } else {
                    return aryFloor.MH;
                }
            case 2:
                if (aryBonusFloor != null) {
                    // The special rate is reported only when the bonus floor's own MH value is
                    // positive; then a negative special value falls back to the main floor.
                    return aryBonusFloor.MH > 0 ? aryBonusFloor.MHsp < 0 ? aryFloor.MHsp
                            : aryBonusFloor.MHsp : 0;
                } else {
                    // On a main floor a zero monster house rate hides the special rate as well.
                    return aryFloor.MH > 0 ? aryFloor.MHsp : 0;
                }
        }
        return 0;
    }

    // 宝箱比率
    public double getBox(int floor, int bonusFloor, int from) {
        // from: 0 the 保存 box rate, 1 the 変化 box rate, 2 the 強化 box rate, as split by 箱出現率; a
        // negative bonus value falls back to the main floor.
        if (!floorMap.containsKey(floor)) {
            return 0;
        }
        Floor aryFloor = floorMap.get(floor);
        BonusFloor aryBonusFloor = null;
        if (aryFloor.bonusFloors.containsKey(bonusFloor)) {
            aryBonusFloor = aryFloor.bonusFloors.get(bonusFloor);
        }
        switch (from) {
            case 0:
                if (aryBonusFloor != null) {
                    return aryBonusFloor.hozonBox < 0 ? aryFloor.hozonBox : aryBonusFloor.hozonBox;
                } else {
                    return aryFloor.hozonBox;
                }
            case 1:
                if (aryBonusFloor != null) {
                    return aryBonusFloor.henkaBox < 0 ? aryFloor.henkaBox : aryBonusFloor.henkaBox;
                } else {
                    return aryFloor.henkaBox;
                }
            case 2:
                if (aryBonusFloor != null) {
                    return aryBonusFloor.kyoukaBox < 0 ? aryFloor.kyoukaBox
                            : aryBonusFloor.kyoukaBox;
                } else {
                    return aryFloor.kyoukaBox;
                }
        }
        return 0;
    }

    // 階
    private Map<Integer, Floor> floorMap = Collections
            .synchronizedMap(new LinkedHashMap<>());

    /**
     * Maps a played floor number onto the stored data floor and returns its Floor, or null if none
     * was stored. With loopA 99, loopB 31, loopC 99: 100 becomes 1 and then 31; 168 becomes 69 and
     * then 99; 169 becomes 70, then 100, which exceeds 99, drops to 1 and comes back as 31, so the
     * stretch 31 to 99 repeats every 69 floors.
     */
    public Floor getFloor(int floor) {
        if (floor > loopA) {
            floor = floor - loopA;
            // Each pass adds loopB - 1; after subtracting loopC the shift is applied again. With
            // the defaults 100, 1, 100 the shift is 0, so 250 becomes 150 and then 50.
            do {
                floor = floor + loopB - 1;
                if (floor > loopC) {
                    floor = floor - loopC;
                    continue;
                }
                break;
            } while (true);
        }
        // Floor 0 is stored too and holds the catalogue, so asking for floor 0 lists every known
        // monster or item with its marker.
        if (floorMap.containsKey(floor)) {
            return floorMap.get(floor);
        }
        return null;
    }

    // 出現するアイテム一覧
    private ObservableList<ItemData> appearsItemDataList = FXCollections
            .observableArrayList();

    /**
     * Rebuilds the shared appearsItemDataList for a floor, optionally one bonus floor, and a type
     * and source filter; the same list object is cleared and returned on every call, so anything
     * bound to it updates in place. type is a category name without its @ or すべて for all; bonus is
     * 床, 店, 変化, 宝 or anything else for no source filter.
     */
    public ObservableList<ItemData> getAppearsItemDataList(int floorNo, int bonusNo, String type, String bonus) {
        appearsItemDataList.clear();
        Floor aryFloor = getFloor(floorNo);
        BonusFloor aryBonusFloor = null;
        // An unknown floor yields the now empty list.
        if (aryFloor == null) {
            return appearsItemDataList;
        }
        // Entries go in as clone() results because the fill step below assigns to their fields.
        Map<String, ItemFrequency> aryItems = Collections.synchronizedMap(new LinkedHashMap<>());
        // bonusNo -1 reads the main floor's pool only.
        if (bonusNo == -1) {
            // A baseFloor other than -1 redirects the pool to that floor, looked up through
            // getFloor, so one floor can reuse another's list.
            if (aryFloor.baseFloor != -1) {
                aryFloor = getFloor(aryFloor.baseFloor);
            }
            for (String title : aryFloor.items.keySet()) {
                aryItems.put(title, aryFloor.items.get(title).clone());
            }
        } else {
            // With a bonus number, the bonus floor's own baseFloor can swap in another main floor
            // before its pool is read, and the bonus floor's items then override same-named ones.
            if (aryFloor.bonusFloors.containsKey(bonusNo)) {
                aryBonusFloor = aryFloor.bonusFloors.get(bonusNo);
                if (aryBonusFloor.baseFloor != -1) {
                    aryFloor = getFloor(aryBonusFloor.baseFloor);
                }
            }
            for (String title : aryFloor.items.keySet()) {
                aryItems.put(title, aryFloor.items.get(title).clone());
            }
            if (aryBonusFloor != null) {
                for (String title : aryBonusFloor.items.keySet()) {
                    aryItems.put(title, aryBonusFloor.items.get(title).clone());
                }
            }
        }
        // Fixed items replace any pooled entry with an ItemFrequency whose floor source holds the
        // stored -100 marker and whose other sources are 0; they come from the floor reached after
        // any redirect.
        for (String baseName : aryFloor.reserveItems.keySet()) {
            int num = aryFloor.reserveItems.get(baseName);
            aryItems.put(baseName, new ItemFrequency(num, 0, 0, 0));
        }
        if (aryBonusFloor != null) {
            for (String baseName : aryBonusFloor.reserveItems.keySet()) {
                int num = aryBonusFloor.reserveItems.get(baseName);
                aryItems.put(baseName, new ItemFrequency(num, 0, 0, 0));
            }
        }
        // A flag stays 1 only when no item in the merged pool has a positive value in that source.
        // If no line ever enabled box items, fillT stays 1 and every item found on the floor, in
        // shops or through 変化 is also shown as a box item.
        int fillT = 1;
        int fillH = 1;
        int fillS = 1;
        for (String title : aryItems.keySet()) {
            if (aryItems.get(title).t > 0) {
                fillT = 0;
            }
            if (aryItems.get(title).h > 0) {
                fillH = 0;
            }
            if (aryItems.get(title).s > 0) {
                fillS = 0;
            }
        }
        // Walks itemDataMap rather than aryItems, so the list keeps the item_data resource order
        // and skips names that are not known items.
        for (String name : itemDataMap.keySet()) {
            if (aryItems.containsKey(name)) {
                ItemFrequency frequency = aryItems.get(name);
                ItemData oneData = itemDataMap.get(name).clone();
                // The type and source filters see the frequencies before the fill step, so with 宝
                // selected an item that only the fill would mark as a box item is left out.
                if (!"すべて".equals(type) && !oneData.type.equals("@" + type)) {
                    continue;
                }
                // Only a zero value drops the item, so a fixed -100 entry passes the 床 filter.
                if ("床".equals(bonus) && frequency.y == 0) {
                    continue;
                } else if ("店".equals(bonus) && frequency.s == 0) {
                    continue;
                } else if ("変化".equals(bonus) && frequency.h == 0) {
                    continue;
                } else if ("宝".equals(bonus) && frequency.t == 0) {
                    continue;
                }
                // oneData, the clone() result, gets the config_item.txt display name.
                if (itemNameDataMap.containsKey(name)) {
                    oneData.名前.set(itemNameDataMap.get(name));
                }
                // The fill cascades: the box source borrows from floor, shop and change, change
                // from floor and shop, shop from floor only.
                if (fillT == 1 && (frequency.y > 0 || frequency.s > 0 || frequency.h > 0)) {
                    frequency.t = 1;
                }
                if (fillH == 1 && (frequency.y > 0 || frequency.s > 0)) {
                    frequency.h = 1;
                }
                if (fillS == 1 && frequency.y > 0) {
                    frequency.s = 1;
                }
                // Each source column shows ○ for a positive value, 出現なし for zero and 固定 for the
                // -100 marker; other negative values leave the column as cloned and do not count
                // as appearing.
                boolean appears = false;
                if (frequency.y > 0) {
                    oneData.床.set("○");
                    appears = true;
                } else if (frequency.y == 0) {
                    oneData.床.set("出現なし");
                } else if (frequency.y == -100) {
                    oneData.床.set("固定");
                    appears = true;
                }
                if (frequency.s > 0) {
                    oneData.店.set("○");
                    appears = true;
                } else if (frequency.s == 0) {
                    oneData.店.set("出現なし");
                } else if (frequency.s == -100) {
                    oneData.店.set("固定");
                    appears = true;
                }
                if (frequency.h > 0) {
                    oneData.変化.set("○");
                    appears = true;
                } else if (frequency.h == 0) {
                    oneData.変化.set("出現なし");
                } else if (frequency.h == -100) {
                    oneData.変化.set("固定");
                    appears = true;
                }
                if (frequency.t > 0) {
                    oneData.宝.set("○");
                    appears = true;
                } else if (frequency.t == 0) {
                    oneData.宝.set("出現なし");
                } else if (frequency.t == -100) {
                    oneData.宝.set("固定");
                    appears = true;
                }
                // An item with all four sources at zero is dropped even though its columns were
                // set to 出現なし.
                if (appears) {
                    appearsItemDataList.add(oneData);
                }
            }
        }
        return appearsItemDataList;
    }

    // 出現するモンスター一覧
    private ObservableList<MonsterData> appearsMonsterDataList = FXCollections
            .observableArrayList();

    /**
     * Rebuilds the shared appearsMonsterDataList for a floor and optional bonus floor, giving each
     * monster's rate as a percentage of the floor's total weight and its HP, ちから and まもり after the
     * floor's change formulas; the same list object is cleared and returned each call.
     */
    public ObservableList<MonsterData> getAppearsMonsterDataList(int floorNo, int bonusNo) {
        appearsMonsterDataList.clear();
        Floor aryFloor = getFloor(floorNo);
        BonusFloor aryBonusFloor = null;
        if (aryFloor == null) {
            return appearsMonsterDataList;
        }
        // Name to weight or marker: positive numbers are weights from monster.txt, negative ones
        // are markers from floor.txt and loadBaseData.
        Map<String, Integer> aryMonsters = Collections.synchronizedMap(new LinkedHashMap<>());
        // As in the item list, a baseFloor redirect swaps in another floor's pool before reading
        // it.
        if (bonusNo == -1) {
            if (aryFloor.baseFloor != -1) {
                aryFloor = getFloor(aryFloor.baseFloor);
            }
            for (String title : aryFloor.monsters.keySet()) {
                aryMonsters.put(title, aryFloor.monsters.get(title));
            }
        } else {
            if (aryFloor.bonusFloors.containsKey(bonusNo)) {
                aryBonusFloor = aryFloor.bonusFloors.get(bonusNo);
                if (aryBonusFloor.baseFloor != -1) {
                    aryFloor = getFloor(aryBonusFloor.baseFloor);
                }
            }
            for (String title : aryFloor.monsters.keySet()) {
                aryMonsters.put(title, aryFloor.monsters.get(title));
            }
            if (aryBonusFloor != null) {
                for (String title : aryBonusFloor.monsters.keySet()) {
                    aryMonsters.put(title, aryBonusFloor.monsters.get(title));
                }
            }
        }
        // Fixed and boss monsters go in after the pool, so their markers replace any weight for
        // the same name; bonus-floor entries come last and win.
        for (String title : aryFloor.reserveMonsters.keySet()) {
            aryMonsters.put(title, aryFloor.reserveMonsters.get(title));
        }
        for (String title : aryFloor.bossMonsters.keySet()) {
            aryMonsters.put(title, aryFloor.bossMonsters.get(title));
        }
        if (aryBonusFloor != null) {
            for (String title : aryBonusFloor.reserveMonsters.keySet()) {
                aryMonsters.put(title, aryBonusFloor.reserveMonsters.get(title));
            }
            for (String title : aryBonusFloor.bossMonsters.keySet()) {
                aryMonsters.put(title, aryBonusFloor.bossMonsters.get(title));
            }
        }
        // Only positive weights enter the total, so markers do not dilute the percentages.
        int count = 0;
        for (String name : aryMonsters.keySet()) {
            int frequency = aryMonsters.get(name);
            if (frequency > 0) {
                count = count + frequency;
            }
        }
        // Iterates in monster_data order, so the list follows that resource and ignores names it
        // does not define.
        for (String name : monsterDataMap.keySet()) {
            if (aryMonsters.containsKey(name)) {
                int frequency = aryMonsters.get(name);
                MonsterData oneData = monsterDataMap.get(name).clone();
                if (nickNameDataMap.containsKey(name)) {
                    oneData.名前.set(nickNameDataMap.get(name));
                }
                // The change formulas see the base stats as HP, AT and DF, all taken before any is
                // changed, so a DF formula that reads HP gets the unchanged HP.
                Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                param.put("HP", 1d * oneData.HP.get());
                param.put("AT", 1d * oneData.ちから.get());
                param.put("DF", 1d * oneData.まもり.get());
                // With bonusNo -1 the formulas of aryFloor apply, which may already be the
                // redirected base floor; with a bonus number only that bonus floor's own formulas
                // apply, and none when it is not defined.
                if (bonusNo == -1) {
                    if (aryFloor.changeCalc.containsKey("HP")) {
                        oneData.HP.set(aryFloor.changeCalc.get("HP").calc(param).intValue());
                    }
                    if (aryFloor.changeCalc.containsKey("AT")) {
                        oneData.ちから.set(aryFloor.changeCalc.get("AT").calc(param).intValue());
                    }
                    if (aryFloor.changeCalc.containsKey("DF")) {
                        oneData.まもり.set(aryFloor.changeCalc.get("DF").calc(param).intValue());
                    }
                } else if (aryBonusFloor != null) {
                    if (aryBonusFloor.changeCalc.containsKey("HP")) {
                        oneData.HP.set(aryBonusFloor.changeCalc.get("HP").calc(param).intValue());
                    }
                    if (aryBonusFloor.changeCalc.containsKey("AT")) {
                        oneData.ちから.set(aryBonusFloor.changeCalc.get("AT").calc(param).intValue());
                    }
                    if (aryBonusFloor.changeCalc.containsKey("DF")) {
                        oneData.まもり.set(aryBonusFloor.changeCalc.get("DF").calc(param).intValue());
                    }
                }
                // Weights become percentages of the positive total: two monsters weighted 100 and
                // 300 show 25.0 and 75.0, written as the raw double text.
                if (frequency > 0) {
                    oneData.出現率.set("" + (100.0 * frequency / count));
                } else if (frequency == -111) {
                    oneData.出現率.set("");
                } else if (frequency == -112) {
                    oneData.出現率.set("出現なし");
                } else if (frequency == -100) {
                    oneData.出現率.set("固定");
                } else if (frequency == -999) {
                    oneData.出現率.set("ボス");
                }
                // Every defined monster in the merged map is listed whatever its weight; a zero
                // weight leaves the cloned rate text as it was.
                appearsMonsterDataList.add(oneData);
            }
        }
        return appearsMonsterDataList;
    }

    /**
     * Private so that instances exist only through get, after all loaders have run.
     */
    private Dungeon() {
    }

    /**
     * Builds a Dungeon from the directory dir under Config's path, running each loader in a fixed
     * order in which later steps overwrite or add to earlier ones. Missing files are skipped and
     * errors inside a file are caught by its loader, so a partly loaded dungeon is still returned.
     */
    public static Dungeon get(String dir) {
        Dungeon d = new Dungeon();
        // Must come first: later loaders accept only names that loadBaseData put in monsterDataMap
        // and itemDataMap, and it creates floor 0.
        d.loadBaseData();
        // A 基本ダンジョン line pulls in another dungeon's base, floor, monster and monster-config files
        // here, before this dungeon's own files, which then apply on top.
        d.includeHeader(dir);
        // Sets lastFloor, which the floor, item and monster loaders use as their default range
        // end.
        d.includeBase(dir);
        // ボーナスフロア階数の先読み
        d.preIncludeFloor(dir);
        // Runs after preIncludeFloor so that bonus ranges can be clipped to bonusLastFloor.
        d.includeFloor(dir);
        // Item placement is read after floor.txt, so its frequencies land on Floor entries that
        // floor.txt may already have created.
        d.includeItem(dir);
        // Monster weights are added to whatever the base dungeon's monster.txt put on each floor.
        d.includeMonster(dir);
        d.includeConfigItem(dir);
        // Overrides are written onto the shared MonsterData objects, so every clone taken later by
        // the list shows them.
        d.includeConfigMonster(dir);
        // Defaults go in first so that config_ability.txt lines can replace them by key.
        d.initAbility();
        d.includeConfigAbility(dir);
        return d;
    }

    /**
     * Puts the built-in effect and damage tables under one-character keys that config_ability.txt
     * maps item names onto; each InEffect slot matches how includeConfigAbility fills it, e.g. 硬
     * carries one value in both its second and third slots.
     */
    private void initAbility() {
        // 魂の壺の効果
        // 強化
        inEffectMap.put("強", new InEffect(10, 0, 0));
        // 硬化
        inEffectMap.put("硬", new InEffect(0, 3, 3));
        // まもりの剣
        inEffectMap.put("守", new InEffect(0, 0, 20));
        // ちからの盾
        inEffectMap.put("力", new InEffect(0, 12, 0));
        // 活力の盾
        inEffectMap.put("活", new InEffect(60, 0, 0));
        // 痛んだおにぎり
        inEffectMap.put("痛", new InEffect(0, 0, 20));
        // おにぎり
        inEffectMap.put("飯", new InEffect(25, 0, 0));
        // スタミナおにぎり
        inEffectMap.put("体", new InEffect(0, 10, 0));

        // 武器の特効ダメージ
        inDamageMap.put("空", 50d);
        inDamageMap.put("吸", 50d);
        inDamageMap.put("人", 50d);
        inDamageMap.put("獣", 50d);
        inDamageMap.put("退", 50d);
        inDamageMap.put("水", 50d);
        inDamageMap.put("隼", 100d);
        inDamageMap.put("霊", 100d);
        inDamageMap.put("機", 100d);
        inDamageMap.put("猛", 100d);
        inDamageMap.put("聖", 100d);
        inDamageMap.put("海", 100d);

        // 結界の盾
        in2DamageMap.put("界", 10d);

        // 武器のダメージ加算
        inDamagePlusMap.put("強", 3d);
        inDamagePlusMap.put("炎", 7d);
        inDamagePlusMap.put("氷", 10d);
        inDamagePlusMap.put("電", 5d);
        inDamagePlusMap.put("雫", 20d);
        inDamagePlusMap.put("凍", 30d);
        inDamagePlusMap.put("紅", 20d);
        inDamagePlusMap.put("帝", 15d);

        // 盾の効果加算
        in2DamagePlusMap.put("ま", 3d);
        in2DamagePlusMap.put("強", 2d);
    }

    // アイテムデータをインクルード
    private void includeItem(String dir) {
        // Reads item.txt, one line per item or category, placing item frequencies onto floors and
        // bonus floors.
        Path p = Paths.get(Config.getInstance().path, dir, "item.txt");
        if (!Files.exists(p)) {
            return;
        }
        // Shift-JIS, like every dungeon text file here; an exception ends reading this file and is
        // printed, while entries stored so far stay.
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                // '//' is tested before multiLineCheck, so a quote inside a comment line never
                // joins lines.
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                // The word include and every tab are removed, so the rest is taken as a directory
                // under Config's path and read by this same method into the same maps.
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    includeItem(line);
                    continue;
                }
                // Commas count as separators too. Columns: 0 name, 1 to 4 on for floor, shop,
                // change and box, 5 weight, 6 and 7 floor range, 8 and 9 bonus range.
                String aryString[] = line.replace(",", "\t").split("\t");
                if ((aryString == null) || (aryString.length == 0)) {
                    continue;
                }
                // Defaults used when a column is missing or unreadable: weight 100, floors 1 to
                // lastFloor, bonus -1 for main floors.
                int freqNumber = 100;
                int floor1 = 1;
                int floor2 = lastFloor;
                int bonusFloor1 = -1;
                int bonusFloor2 = -1;
                if (aryString.length >= 6) {
                    Integer num = Utility.parseInt(aryString[5]);
                    if (num != null) {
                        freqNumber = num;
                    }
                }
                // A source is set only when its column reads exactly on and the weight is
                // positive, so a weight of 0 or less leaves all four null.
                Integer freqY = null;
                if (aryString.length >= 2) {
                    if ("on".equals(aryString[1])) {
                        if (freqNumber > 0) {
                            freqY = freqNumber;
                        }
                    }
                }
                Integer freqS = null;
                if (aryString.length >= 3) {
                    if ("on".equals(aryString[2])) {
                        if (freqNumber > 0) {
                            freqS = freqNumber;
                        }
                    }
                }
                Integer freqH = null;
                if (aryString.length >= 4) {
                    if ("on".equals(aryString[3])) {
                        if (freqNumber > 0) {
                            freqH = freqNumber;
                        }
                    }
                }
                Integer freqT = null;
                if (aryString.length >= 5) {
                    if ("on".equals(aryString[4])) {
                        if (freqNumber > 0) {
                            freqT = freqNumber;
                        }
                    }
                }
                if (aryString.length >= 7) {
                    Integer num = Utility.parseInt(aryString[6]);
                    if (num != null) {
                        floor1 = num;
                    }
                }
                if (aryString.length >= 8) {
                    Integer num = Utility.parseInt(aryString[7]);
                    if (num != null) {
                        floor2 = num;
                    }
                }
                if (aryString.length >= 9) {
                    Integer num = Utility.parseInt(aryString[8]);
                    if (num != null) {
                        bonusFloor1 = num;
                    }
                }
                if (aryString.length >= 10) {
                    Integer num = Utility.parseInt(aryString[9]);
                    if (num != null) {
                        bonusFloor2 = num;
                    }
                }
                switch (aryString[0]) {
                    // なし turns off every known item over the range for the sources this line marks
                    // on; unmarked sources keep their values, and items without an entry get an
                    // all-zero one.
                    case "なし":
                        // すべてのアイテムを非出現にする
                        for (String name : itemDataMap.keySet()) {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                // The bonus range is used only when both ends are given; otherwise
                                // the main floors get the change.
                                if ((bonusFloor1 != -1) && (bonusFloor2 != -1)) {
                                    for (int bonus = bonusFloor1; bonus <= bonusFloor2; bonus++) {
                                        if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                            floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                        }
                                        ItemFrequency frequency = floorMap.get(floor).bonusFloors.get(bonus).items.get(name);
                                        if (frequency == null) {
                                            frequency = new ItemFrequency(0, 0, 0, 0);
                                        }
                                        if (freqY != null) {
                                            frequency.y = 0;
                                        }
                                        if (freqS != null) {
                                            frequency.s = 0;
                                        }
                                        if (freqH != null) {
                                            frequency.h = 0;
                                        }
                                        if (freqT != null) {
                                            frequency.t = 0;
                                        }
                                        floorMap.get(floor).bonusFloors.get(bonus).items.put(name, frequency);
                                    }
                                } else {
                                    ItemFrequency frequency = floorMap.get(floor).items.get(name);
                                    if (frequency == null) {
                                        frequency = new ItemFrequency(0, 0, 0, 0);
                                    }
                                    if (freqY != null) {
                                        frequency.y = 0;
                                    }
                                    if (freqS != null) {
                                        frequency.s = 0;
                                    }
                                    if (freqH != null) {
                                        frequency.h = 0;
                                    }
                                    if (freqT != null) {
                                        frequency.t = 0;
                                    }
                                    floorMap.get(floor).items.put(name, frequency);
                                }
                            }
                        }
                        break;
                    // Category header lines carry no placement.
                    case "@武器":
                    case "@盾":
                    case "@矢":
                    case "@食料":
                    case "@水薬":
                    case "@杖":
                    case "@ペン":
                    case "@魔法石":
                    case "@壺":
                    case "@お守り":
                    case "@心":
                    case "@魂":
                    case "@翼":
                    case "@初期化":
                        // 種別の指定は無視する
                        break;
                    default:
                        // Unknown item names are skipped.
                        if (itemDataMap.containsKey(aryString[0])) {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                if ((bonusFloor1 != -1) && (bonusFloor2 != -1)) {
                                    for (int bonus = bonusFloor1; bonus <= bonusFloor2; bonus++) {
                                        if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                            floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                        }
                                        // This line's frequencies start at zero in every source;
                                        // with an existing entry, add() merges them, so an item
                                        // listed on several lines combines them.
                                        ItemFrequency frequency = new ItemFrequency(0, 0, 0, 0);
                                        if (freqY != null) {
                                            frequency.y = freqY;
                                        }
                                        if (freqS != null) {
                                            frequency.s = freqS;
                                        }
                                        if (freqH != null) {
                                            frequency.h = freqH;
                                        }
                                        if (freqT != null) {
                                            frequency.t = freqT;
                                        }
                                        if (floorMap.get(floor).bonusFloors.get(bonus).items.containsKey(aryString[0])) {
                                            frequency = floorMap.get(floor).bonusFloors.get(bonus).items.get(aryString[0]).add(frequency);
                                        }
                                        floorMap.get(floor).bonusFloors.get(bonus).items.put(aryString[0], frequency);
                                    }
                                } else {
                                    ItemFrequency frequency = new ItemFrequency(0, 0, 0, 0);
                                    if (freqY != null) {
                                        frequency.y = freqY;
                                    }
                                    if (freqS != null) {
                                        frequency.s = freqS;
                                    }
                                    if (freqH != null) {
                                        frequency.h = freqH;
                                    }
                                    if (freqT != null) {
                                        frequency.t = freqT;
                                    }
                                    if (floorMap.get(floor).items.containsKey(aryString[0])) {
                                        frequency = floorMap.get(floor).items.get(aryString[0]).add(frequency);
                                    }
                                    floorMap.get(floor).items.put(aryString[0], frequency);
                                }
                            }
                            // On floor 0, the catalogue floor, each source this line enables is
                            // set to 1 so the item shows ○ there.
                            if (floorMap.containsKey(0) && floorMap.get(0).items.containsKey(aryString[0])) {
                                ItemFrequency frequency = floorMap.get(0).items.get(aryString[0]).clone();
                                if (freqY != null) {
                                    frequency.y = 1;
                                }
                                if (freqS != null) {
                                    frequency.s = 1;
                                }
                                if (freqH != null) {
                                    frequency.h = 1;
                                }
                                if (freqT != null) {
                                    frequency.t = 1;
                                }
                                floorMap.get(0).items.put(aryString[0], frequency);
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // アイテムデータ設定をインクルード
    private void includeConfigItem(String dir) {
        // Reads config_item.txt; only the seventh column is used, as the display name for the item
        // in the first column.
        Path p = Paths.get(Config.getInstance().path, dir, "config_item.txt");
        if (!Files.exists(p)) {
            return;
        }
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    includeConfigItem(line);
                    continue;
                }
                String[] aryString = line.split("\t");
                if (aryString.length >= 7) {
                    // 7列目を表示名として使う
                    itemNameDataMap.put(aryString[0], aryString[6]);
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
    }


    // 武器・盾・魂の壺の効果をインクルード
    private void includeConfigAbility(String dir) {
        // Reads config_ability.txt. 武器, 盾 and 魂の壺 lines carry an item name in column 1 and a
        // number in column 3; the name picks which one-character key of initAbility's tables is
        // replaced.
        Path p = Paths.get(Config.getInstance().path, dir, "config_ability.txt");
        if (!Files.exists(p)) {
            return;
        }
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    includeConfigAbility(line);
                    continue;
                }
                // The prefixes end in a tab and cannot overlap, so a line goes through at most one
                // of the three blocks.
                if (line.startsWith("武器\t")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        // A value that does not parse skips the whole line through continue.
                        Double value = Utility.parseDouble(aryString[3]);
                        if (value == null) {
                            continue;
                        }
                        // Several names share one key, e.g. 火炎の矢, 火炎の薬 and 炎の杖 all set 炎, so the
                        // last such line wins; unlisted names are ignored.
                        switch (aryString[1]) {
                            case "ツバメ返し":
                                inDamageMap.put("空", value);
                                break;
                            case "吸殺剣":
                                inDamageMap.put("吸", value);
                                break;
                            case "ドールブレイカー":
                                inDamageMap.put("人", value);
                                break;
                            case "ビーストハンター":
                                inDamageMap.put("獣", value);
                                break;
                            case "退魔の剣":
                                inDamageMap.put("退", value);
                                break;
                            case "トライデント":
                                inDamageMap.put("水", value);
                                break;
                            case "ハヤブサ落とし":
                                inDamageMap.put("隼", value);
                                break;
                            case "吸滅霊剣":
                                inDamageMap.put("霊", value);
                                break;
                            case "マシンデストロイヤー":
                                inDamageMap.put("機", value);
                                break;
                            case "ブルートスレイヤー":
                                inDamageMap.put("猛", value);
                                break;
                            case "破魔の聖剣":
                                inDamageMap.put("聖", value);
                                break;
                            case "ポセイドンの槍":
                                inDamageMap.put("海", value);
                                break;
                            case "強化":
                                inDamagePlusMap.put("強", value);
                                break;
                            case "火炎の矢":
                            case "火炎の薬":
                            case "炎の杖":
                                inDamagePlusMap.put("炎", value);
                                break;
                            case "氷結の巻物":
                            case "冷気の矢":
                            case "氷の杖":
                                inDamagePlusMap.put("氷", value);
                                break;
                            case "稲妻の巻物":
                            case "天罰の杖":
                            case "落雷のペン":
                                inDamagePlusMap.put("電", value);
                                break;
                            case "水の石":
                                inDamagePlusMap.put("雫", value);
                                break;
                            case "アイスソード":
                                inDamagePlusMap.put("凍", value);
                                break;
                            case "紅蓮の槍":
                                inDamagePlusMap.put("紅", value);
                                break;
                            case "雷帝の斧":
                                inDamagePlusMap.put("帝", value);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (line.startsWith("盾\t")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        Double value = Utility.parseDouble(aryString[3]);
                        if (value == null) {
                            continue;
                        }
                        switch (aryString[1]) {
                            case "結界の盾":
                                in2DamageMap.put("界", value);
                                break;
                            case "まもりの薬":
                            case "まもりのペン":
                                in2DamagePlusMap.put("ま", value);
                                break;
                            case "強化":
                                in2DamagePlusMap.put("強", value);
                                break;
                        }
                    }
                }
                if (line.startsWith("魂の壺\t")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        // 魂の壺 values are read as integers, unlike the weapon and shield doubles.
                        Integer value = Utility.parseInt(aryString[3]);
                        if (value == null) {
                            continue;
                        }
                        // Each name rebuilds its InEffect with the value in the slot initAbility
                        // used; 硬化 puts it in both the second and third slots.
                        switch (aryString[1]) {
                            case "強化":
                                inEffectMap.put("強", new InEffect(value, 0, 0));
                                break;
                            case "硬化":
                                inEffectMap.put("硬", new InEffect(0, value, value));
                                break;
                            case "まもりの剣":
                                inEffectMap.put("守", new InEffect(0, 0, value));
                                break;
                            case "ちからの盾":
                                inEffectMap.put("力", new InEffect(0, value, 0));
                                break;
                            case "活力の盾":
                                inEffectMap.put("活", new InEffect(value, 0, 0));
                                break;
                            case "痛んだおにぎり":
                                inEffectMap.put("痛", new InEffect(0, 0, value));
                                break;
                            case "スタミナおにぎり":
                                inEffectMap.put("体", new InEffect(0, value, 0));
                                break;
                            // Four rice-ball names share the 飯 key.
                            case "おにぎり":
                            case "大きなおにぎり":
                            case "焼きおにぎり":
                            case "巨大なおにぎり":
                                inEffectMap.put("飯", new InEffect(value, 0, 0));
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
    }

    // ボーナスフロア階数を先読み
    private void preIncludeFloor(String dir) {
        // First pass over floor.txt that reads only ボーナスフロア階数, so includeFloor knows
        // bonusLastFloor before it meets bonus lines.
        Path p = Paths.get(Config.getInstance().path, dir, "floor.txt");
        if (!Files.exists(p)) {
            return;
        }

        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    preIncludeFloor(line);
                    continue;
                }
                // The count is column 3; a later line overrides an earlier one.
                if (line.startsWith("ボーナスフロア階数")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        Integer num = Utility.parseInt(aryString[3]);
                        if (num != null) {
                            bonusLastFloor = num;
                        }
                    }
                }
            }
            // With no count given, one bonus floor is assumed; a nested include makes this check
            // at the end of its own file too.
            if (bonusLastFloor == -1) {
                bonusLastFloor = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 階をインクルード
    private void includeFloor(String dir) {
        // Reads floor.txt, testing each line against every keyword prefix in turn. Before an
        // @ボーナスフロア設定 line, columns 1 and 2 give a main-floor range; after it they give a
        // bonus-floor range and the main floors come from that header, until the end of this file.
        // Most values go through Calculator formulas that can read floor, bfloor and base, the
        // value stored before this line.
        Path p = Paths.get(Config.getInstance().path, dir, "floor.txt");
        if (!Files.exists(p)) {
            return;
        }
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            // Local to this call, so a nested include starts in main-floor mode and leaves the
            // caller's mode unchanged.
            boolean isBonusFloor = false;
            // Main-floor range of the current bonus section; -1 until an @ボーナスフロア設定 line sets it.
            int bonusFloor1 = -1, bonusFloor2 = -1;
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    includeFloor(line);
                    continue;
                }

                // アイテム配置数: column 3 holds min,max formulas; a single formula sets both.
                if (line.startsWith("アイテム配置数")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        // Columns 1 and 2 give the range, falling back to 1 and lastFloor when
                        // unreadable.
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        Calculator calc = new Calculator();
                        Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                        if (isBonusFloor) {
                            // The bonus range from the line is clipped to bonusLastFloor, while
                            // the main floors come from the section header.
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    // str[0] is compiled again each pass because str[1] may have
                                    // been compiled into the same calc on the previous pass.
                                    String str[] = aryString[3].split(",");
                                    if ((str == null) || (!calc.compile(str[0]))) {
                                        continue;
                                    }
                                    // param is reused across floors, and each key is overwritten
                                    // before every evaluation.
                                    param.put("floor", 1d * floor);
                                    param.put("bfloor", 1d * bonus);
                                    // base is the value stored before this line, so a formula can
                                    // adjust a count set by an earlier line or by the base
                                    // dungeon.
                                    param.put("base", 1d * floorMap.get(floor).bonusFloors.get(bonus).itemCountMin);
                                    floorMap.get(floor).bonusFloors.get(bonus).itemCountMin = calc.calc(param).intValue();
                                    if (str.length >= 2) {
                                        if (calc.compile(str[1])) {
                                            param.put("base", 1d * floorMap.get(floor).bonusFloors.get(bonus).itemCountMax);
                                            floorMap.get(floor).bonusFloors.get(bonus).itemCountMax = calc.calc(param).intValue();
                                        }
                                    } else {
                                        // Without a max formula the max equals the new min.
                                        floorMap.get(floor).bonusFloors.get(bonus).itemCountMax = floorMap.get(floor).bonusFloors.get(bonus).itemCountMin;
                                    }
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                String str[] = aryString[3].split(",");
                                if ((str == null) || (!calc.compile(str[0]))) {
                                    continue;
                                }
                                param.put("floor", 1d * floor);
                                // Main floors see bfloor as 0.
                                param.put("bfloor", 0d);
                                param.put("base", 1d * floorMap.get(floor).itemCountMin);
                                floorMap.get(floor).itemCountMin = calc.calc(param).intValue();
                                if (str.length >= 2) {
                                    if (calc.compile(str[1])) {
                                        param.put("base", 1d * floorMap.get(floor).itemCountMax);
                                        floorMap.get(floor).itemCountMax = calc.calc(param).intValue();
                                    }
                                } else {
                                    floorMap.get(floor).itemCountMax = floorMap.get(floor).itemCountMin;
                                }
                            }
                        }
                    }
                }
                // Same shape as アイテム配置数 for monster counts; the min formula is compiled once up
                // front so a bad line is dropped before any floor is touched.
                if (line.startsWith("モンスター配置数")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        Calculator calc = new Calculator();
                        Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                        String str[] = aryString[3].split(",");
                        if ((str == null) || (!calc.compile(str[0]))) {
                            continue;
                        }
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    param.put("floor", 1d * floor);
                                    param.put("bfloor", 1d * bonus);
                                    param.put("base", 1d * floorMap.get(floor).bonusFloors.get(bonus).monsterCountMin);
                                    // Recompiled every pass, since compiling str[1] below uses the
                                    // same calc.
                                    calc.compile(str[0]);
                                    floorMap.get(floor).bonusFloors.get(bonus).monsterCountMin = calc.calc(param).intValue();
                                    if (str.length >= 2) {
                                        if (calc.compile(str[1])) {
                                            param.put("base", 1d * floorMap.get(floor).bonusFloors.get(bonus).monsterCountMax);
                                            floorMap.get(floor).bonusFloors.get(bonus).monsterCountMax = calc.calc(param).intValue();
                                        }
                                    } else {
                                        floorMap.get(floor).bonusFloors.get(bonus).monsterCountMax = floorMap.get(floor).bonusFloors.get(bonus).monsterCountMin;
                                    }
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                param.put("floor", 1d * floor);
                                param.put("bfloor", 0d);
                                param.put("base", 1d * floorMap.get(floor).monsterCountMin);
                                calc.compile(str[0]);
                                floorMap.get(floor).monsterCountMin = calc.calc(param).intValue();
                                if (str.length >= 2) {
                                    if (calc.compile(str[1])) {
                                        param.put("base", 1d * floorMap.get(floor).monsterCountMax);
                                        floorMap.get(floor).monsterCountMax = calc.calc(param).intValue();
                                    }
                                } else {
                                    floorMap.get(floor).monsterCountMax = floorMap.get(floor).monsterCountMin;
                                }
                            }
                        }
                    }
                }
                // 固定アイテム: column 3 names a known item fixed on the range; reserveItems stores it
                // with the -100 marker, which the item list shows as 固定.
                if (line.startsWith("固定アイテム")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        if (!itemDataMap.containsKey(aryString[3])) {
                            continue;
                        }
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    floorMap.get(floor).bonusFloors.get(bonus).reserveItems.put(aryString[3], -100);
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                floorMap.get(floor).reserveItems.put(aryString[3], -100);
                            }
                        }
                        // 出現率0と固定の変換
                        if (!floorMap.containsKey(0)) {
                            floorMap.put(0, new Floor());
                        }
                        // On floor 0 the item's entry becomes -100 in the floor source and 0
                        // elsewhere.
                        if (floorMap.get(0).items.containsKey(aryString[3])) {
                            ItemFrequency frequency = new ItemFrequency(-100, 0, 0, 0); // 固定
                            floorMap.get(0).items.put(aryString[3], frequency);
                        }
                    }
                }
                // ボーナス階段出現確率
                if (line.startsWith("ボーナス階段出現率")) {
                    // Evaluated per floor with floor, bfloor 0 and base; this block ignores bonus
                    // mode, and the same line is handled again further down to set hasBonus.
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        Calculator calc = new Calculator();
                        Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                        if (calc.compile(aryString[3])) {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                param.put("floor", 1d * floor);
                                param.put("bfloor", 0d);
                                param.put("base", 1d * floorMap.get(floor).BonusKaidan);
                                floorMap.get(floor).BonusKaidan = calc.calc(param).intValue();
                            }
                        }
                    }
                }
                // 水路フロア率、氷フロア率、溶岩フロア率
                if ((line.startsWith("水路フロア率")) || (line.startsWith("氷フロア率")) || (line.startsWith("溶岩フロア率"))) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        // Column 3 must read as a nonzero integer before it is compiled as a
                        // formula, so 0 or text that is not an integer leaves the rates as they
                        // were.
                        int num = 0;
                        Integer tryInteger;
                        tryInteger = Utility.parseInt(aryString[1]);
                        if (tryInteger != null) {
                            floor1 = tryInteger;
                        }
                        tryInteger = Utility.parseInt(aryString[2]);
                        if (tryInteger != null) {
                            floor2 = tryInteger;
                        }
                        tryInteger = Utility.parseInt(aryString[3]);
                        if (tryInteger != null) {
                            num = tryInteger;
                        }
                        if (num == 0) {
                            continue;
                        }
                        Calculator calc = new Calculator();
                        Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                        if (calc.compile(aryString[3])) {
                            if (isBonusFloor) {
                                if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                    floor2 = bonusLastFloor;
                                }
                                for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                    if (!floorMap.containsKey(floor)) {
                                        floorMap.put(floor, new Floor());
                                    }
                                    for (int bonus = floor1; bonus <= floor2; bonus++) {
                                        if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                            floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                        }
                                        param.put("floor", 1d * floor);
                                        param.put("bfloor", 1d * bonus);
                                        // One block serves the three keywords; the line's prefix
                                        // picks the field updated.
                                        if (line.startsWith("水路フロア率")) {
                                            param.put("base", 1d * floorMap.get(floor).bonusFloors.get(bonus).suiro);
                                            floorMap.get(floor).bonusFloors.get(bonus).suiro = calc.calc(param).intValue();
                                        }
                                        if (line.startsWith("氷フロア率")) {
                                            param.put("base", 1d * floorMap.get(floor).bonusFloors.get(bonus).koori);
                                            floorMap.get(floor).bonusFloors.get(bonus).koori = calc.calc(param).intValue();
                                        }
                                        if (line.startsWith("溶岩フロア率")) {
                                            param.put("base", 1d * floorMap.get(floor).bonusFloors.get(bonus).yougan);
                                            floorMap.get(floor).bonusFloors.get(bonus).yougan = calc.calc(param).intValue();
                                        }
                                    }
                                }
                            } else {
                                for (int floor = floor1; floor <= floor2; floor++) {
                                    if (!floorMap.containsKey(floor)) {
                                        floorMap.put(floor, new Floor());
                                    }
                                    param.put("floor", 1d * floor);
                                    param.put("bfloor", 0d);
                                    if (line.startsWith("水路フロア率")) {
                                        param.put("base", 1d * floorMap.get(floor).suiro);
                                        floorMap.get(floor).suiro = calc.calc(param).intValue();
                                    }
                                    if (line.startsWith("氷フロア率")) {
                                        param.put("base", 1d * floorMap.get(floor).koori);
                                        floorMap.get(floor).koori = calc.calc(param).intValue();
                                    }
                                    if (line.startsWith("溶岩フロア率")) {
                                        param.put("base", 1d * floorMap.get(floor).yougan);
                                        floorMap.get(floor).yougan = calc.calc(param).intValue();
                                    }
                                }
                            }
                        }
                    }
                }
                // 特殊フロア
                if (line.startsWith("特殊フロア")) {
                    // 特殊フロア: column 3 titles the effect, or なし clears the list instead; otherwise
                    // seven columns are needed, column 4 a nonzero integer, column 5 MH=n and
                    // column 6 店=n, stored as an InEffect in that order.
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    // なし removes every special entry on the range, including ones
                                    // from earlier lines or the base dungeon.
                                    if ("なし".equals(aryString[3])) {
                                        floorMap.get(floor).bonusFloors.get(bonus).special.clear();
                                    } else if (aryString.length >= 7) {
                                        num = Utility.parseInt(aryString[4]);
                                        if ((num != null) && (num != 0)) {
                                            Integer MH_ = Utility.parseInt(aryString[5].replace("MH=", ""));
                                            Integer Shop_ = Utility.parseInt(aryString[6].replace("店=", ""));
                                            floorMap.get(floor).bonusFloors.get(bonus).special.put(aryString[3], new InEffect(num, MH_, Shop_));
                                        }
                                    }
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                if ("なし".equals(aryString[3])) {
                                    floorMap.get(floor).special.clear();
                                } else if (aryString.length >= 7) {
                                    num = Utility.parseInt(aryString[4]);
                                    if ((num != null) && num != 0) {
                                        // On main floors a missing or unreadable MH or 店 number
                                        // becomes 0.
                                        Integer MH_ = Utility.parseInt(aryString[5].replace("MH=", ""));
                                        if (MH_ == null) {
                                            MH_ = 0;
                                        }
                                        Integer Shop_ = Utility.parseInt(aryString[6].replace("店=", ""));
                                        if (Shop_ == null) {
                                            Shop_ = 0;
                                        }
                                        floorMap.get(floor).special.put(aryString[3], new InEffect(num, MH_, Shop_));
                                    }
                                }
                            }
                        }
                    }
                }
                // 店とモンスターハウスの発生率
                if (line.startsWith("店発生率") || line.startsWith("モンスターハウス発生率") || line.startsWith("MH発生率")
                        || line.startsWith("特殊モンスターハウス発生率") || line.startsWith("特殊MH発生率")) {
                    // Five prefixes share this block: 店発生率 sets Shop, the two monster house
                    // spellings set MH, the two special spellings set MHsp, and none of them is a
                    // prefix of another.
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        Double rate = null;
                        Calculator calc = new Calculator();
                        Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    // Column 3 is tried as a formula with only floor set; if it
                                    // does not compile it is read as a plain number, and an
                                    // unreadable one leaves the rate as it was.
                                    if (calc.compile(aryString[3])) {
                                        param.put("floor", 1d * floor);
                                        rate = calc.calc(param);
                                    } else {
                                        rate = Utility.parseDouble(aryString[3]);
                                    }
                                    if (rate != null) {
                                        if (line.startsWith("店発生率")) {
                                            floorMap.get(floor).bonusFloors.get(bonus).Shop = rate;
                                        }
                                        if (line.startsWith("モンスターハウス発生率")) {
                                            floorMap.get(floor).bonusFloors.get(bonus).MH = rate;
                                        }
                                        if (line.startsWith("MH発生率")) {
                                            floorMap.get(floor).bonusFloors.get(bonus).MH = rate;
                                        }
                                        if (line.startsWith("特殊モンスターハウス発生率")) {
                                            floorMap.get(floor).bonusFloors.get(bonus).MHsp = rate;
                                        }
                                        if (line.startsWith("特殊MH発生率")) {
                                            floorMap.get(floor).bonusFloors.get(bonus).MHsp = rate;
                                        }
                                    }
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                if (calc.compile(aryString[3])) {
                                    param.put("floor", 1d * floor);
                                    rate = calc.calc(param);
                                } else {
                                    rate = Utility.parseDouble(aryString[3]);
                                }
                                if (rate != null) {
                                    if (line.startsWith("店発生率")) {
                                        floorMap.get(floor).Shop = rate;
                                    }
                                    if (line.startsWith("モンスターハウス発生率")) {
                                        floorMap.get(floor).MH = rate;
                                    }
                                    if (line.startsWith("MH発生率")) {
                                        floorMap.get(floor).MH = rate;
                                    }
                                    if (line.startsWith("特殊モンスターハウス発生率")) {
                                        floorMap.get(floor).MHsp = rate;
                                    }
                                    if (line.startsWith("特殊MH発生率")) {
                                        floorMap.get(floor).MHsp = rate;
                                    }
                                }
                            }
                        }
                    }
                }
                // 宝箱出現率
                if (line.startsWith("箱出現率")) {
                    // 箱出現率: column 3 is the total box percentage, split by weights 保存, 変化 and 強化
                    // given as name=value in columns 4 to 6 in any order, 6, 3 and 1 by default. A
                    // total of 20 with the defaults gives 0.6 * 0.2 * 100 = 12, then 6 and 2.
                    String[] aryString = line.split("\t");
                    int floor1 = 1;
                    // Unlike most keywords the default range stops one floor before lastFloor.
                    int floor2 = lastFloor - 1;
                    if (aryString.length >= 4) {
                        // The total is read as a number and turned into a fraction, 20 becoming
                        // 0.2.
                        double allRate = Utility.parseDouble(aryString[3]) / 100d;
                        double newc = 6d;
                        double henc = 3d;
                        double kyoc = 1d;
                        if (aryString.length > 4) {
                            if (aryString[4].startsWith("保存=")) {
                                newc = Utility.parseDouble(aryString[4].replace("保存=", ""));
                            }
                            if (aryString[4].startsWith("変化=")) {
                                henc = Utility.parseDouble(aryString[4].replace("変化=", ""));
                            }
                            if (aryString[4].startsWith("強化=")) {
                                kyoc = Utility.parseDouble(aryString[4].replace("強化=", ""));
                            }
                        }
                        if (aryString.length > 5) {
                            if (aryString[5].startsWith("保存=")) {
                                newc = Utility.parseDouble(aryString[5].replace("保存=", ""));
                            }
                            if (aryString[5].startsWith("変化=")) {
                                henc = Utility.parseDouble(aryString[5].replace("変化=", ""));
                            }
                            if (aryString[5].startsWith("強化=")) {
                                kyoc = Utility.parseDouble(aryString[5].replace("強化=", ""));
                            }
                        }
                        if (aryString.length > 6) {
                            if (aryString[6].startsWith("保存=")) {
                                newc = Utility.parseDouble(aryString[6].replace("保存=", ""));
                            }
                            if (aryString[6].startsWith("変化=")) {
                                henc = Utility.parseDouble(aryString[6].replace("変化=", ""));
                            }
                            if (aryString[6].startsWith("強化=")) {
                                kyoc = Utility.parseDouble(aryString[6].replace("強化=", ""));
                            }
                        }
                        // Weights are divided by their sum, so only their ratio matters: 保存=2,
                        // 変化=1, 強化=1 gives 50, 25 and 25 percent of the total.
                        double wclist = newc + henc + kyoc;
                        double R1 = newc / wclist;
                        double R2 = henc / wclist;
                        double R3 = kyoc / wclist;
                        // In bonus mode the line's range columns are not read: the section's main
                        // floors and every bonus floor from 1 to bonusLastFloor get the rates.
                        if (isBonusFloor) {
                            if (bonusFloor1 != -1) {
                                floor1 = bonusFloor1;
                            }
                            if (bonusFloor2 != -1) {
                                floor2 = bonusFloor2;
                            }
                            int bonus1 = 1;
                            int bonus2 = bonusLastFloor;
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = bonus1; bonus <= bonus2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    floorMap.get(floor).bonusFloors.get(bonus).hozonBox = R1 * allRate * 100d;
                                    floorMap.get(floor).bonusFloors.get(bonus).henkaBox = R2 * allRate * 100d;
                                    floorMap.get(floor).bonusFloors.get(bonus).kyoukaBox = R3 * allRate * 100d;
                                }
                            }
                        } else {
                            // In main-floor mode columns 1 and 2 set the range, falling back to 1
                            // and lastFloor - 1.
                            Integer num;
                            num = Utility.parseInt(aryString[1]);
                            if (num != null) {
                                floor1 = num;
                            }
                            num = Utility.parseInt(aryString[2]);
                            if (num != null) {
                                floor2 = num;
                            }

                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                floorMap.get(floor).hozonBox = R1 * allRate * 100d;
                                floorMap.get(floor).henkaBox = R2 * allRate * 100d;
                                floorMap.get(floor).kyoukaBox = R3 * allRate * 100d;
                            }
                        }
                    }
                }

                // ダメージ範囲
                if (line.startsWith("ダメージ範囲\t")) {
                    // The tab in the prefix keeps this from matching ダメージ範囲の分母. Column 3 holds
                    // min,max numerators, and a single value sets both.
                    String[] aryString = line.split("\t");
                    if ((aryString == null) || (aryString.length < 4)) {
                        continue;
                    }
                    String str[] = aryString[3].split(",");
                    if (str == null) {
                        continue;
                    }
                    Double min_ = Utility.parseDouble(str[0]);
                    if (min_ != null) {
                        Numerator_MIN = min_;
                    }
                    if (str.length >= 2) {
                        Double max_ = Utility.parseDouble(str[1]);
                        if (max_ != null) {
                            Numerator_MAX = max_;
                        }
                    } else {
                        Numerator_MAX = Numerator_MIN;
                    }
                }

                // Replaces the shared denominator of the damage range when column 3 reads as a
                // number.
                if (line.startsWith("ダメージ範囲の分母")) {
                    String[] aryString = line.split("\t");
                    if ((aryString == null) || (aryString.length < 4)) {
                        continue;
                    }
                    Double num = Utility.parseDouble(aryString[3]);
                    if (num != null) {
                        Denominator = num;
                    }
                }

                // プレイヤー限界レベル
                if (line.startsWith("限界レベル")) {
                    // 限界レベル does not match lines starting with 敵の限界レベル, so the two limits are set
                    // separately.
                    String[] aryString = line.split("\t");
                    if ((aryString == null) || (aryString.length < 4)) {
                        continue;
                    }
                    Integer num = Utility.parseInt(aryString[3]);
                    if (num != null) {
                        Limit_Lv = num;
                    }
                }

                // 敵限界レベル
                if (line.startsWith("敵の限界レベル")) {
                    String[] aryString = line.split("\t");
                    if ((aryString == null) || (aryString.length < 4)) {
                        continue;
                    }
                    Integer num = Utility.parseInt(aryString[3]);
                    if (num != null) {
                        Limit_MonsterLv = num;
                    }
                }

                // ボーナス階段出現率
                if (line.startsWith("ボーナス階段出現率")) {
                    // Second handling of ボーナス階段出現率: when column 3 reads as a positive integer,
                    // each floor in the range, up to lastFloor - 1 by default, is flagged
                    // hasBonus; a formula that is not an integer sets no flag.
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        Integer num;
                        int floor1 = 1;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        int floor2 = lastFloor - 1;
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        int bonusRate = 0;
                        num = Utility.parseInt(aryString[3]);
                        if (num != null) {
                            bonusRate = num;
                        }
                        if (bonusRate > 0) {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                floorMap.get(floor).hasBonus = true;
                            }
                        }
                    }
                }

                // 基本アイテムの出現
                if (line.startsWith("基本アイテム出現フロア")) {
                    // 基本アイテム出現フロア: column 3 is a formula whose result is stored as baseItemFloor
                    // for each floor in range.
                    String[] aryString = line.split("\t");
                    int floor1 = 1;
                    int floor2 = lastFloor - 1;
                    if (aryString.length >= 4) {
                        if (isBonusFloor) {
                            if (bonusFloor1 != -1) {
                                floor1 = bonusFloor1;
                            }
                            if (bonusFloor2 != -1) {
                                floor2 = bonusFloor2;
                            }
                            // In bonus mode columns 1 and 2 give the bonus range, 1 to
                            // bonusLastFloor by default, and the main floors come from the section
                            // header.
                            int bonus1 = 1;
                            int bonus2 = bonusLastFloor;
                            Integer num;
                            num = Utility.parseInt(aryString[1]);
                            if (num != null) {
                                bonus1 = num;
                            }
                            num = Utility.parseInt(aryString[2]);
                            if (num != null) {
                                bonus2 = num;
                            }
                            Calculator calc = new Calculator();
                            if (!calc.compile(aryString[3])) {
                                continue;
                            }
                            Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = bonus1; bonus <= bonus2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    param.put("floor", 1d * floor);
                                    param.put("bfloor", 1d * bonus);
                                    floorMap.get(floor).bonusFloors.get(bonus).baseItemFloor = calc.calc(param).intValue();
                                }
                            }
                        } else {
                            Integer num;
                            num = Utility.parseInt(aryString[1]);
                            if (num != null) {
                                floor1 = num;
                            }
                            num = Utility.parseInt(aryString[2]);
                            if (num != null) {
                                floor2 = num;
                            }
                            Calculator calc = new Calculator();
                            if (!calc.compile(aryString[3])) {
                                continue;
                            }
                            Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                param.put("floor", 1d * floor);
                                // Main floors get only floor in param here; bfloor and base are
                                // not set.
                                floorMap.get(floor).baseItemFloor = calc.calc(param).intValue();
                            }
                        }
                    }
                }

                // 基本モンスターの出現
                if (line.startsWith("基本モンスター出現フロア")) {
                    // 基本モンスター出現フロア: same shape, storing the formula's result as baseFloor, the
                    // redirect followed by both list builders.
                    String[] aryString = line.split("\t");
                    int floor1 = 1;
                    int floor2 = lastFloor - 1;
                    if (aryString.length >= 4) {
                        if (isBonusFloor) {
                            if (bonusFloor1 != -1) {
                                floor1 = bonusFloor1;
                            }
                            if (bonusFloor2 != -1) {
                                floor2 = bonusFloor2;
                            }
                            int bonus1 = 1;
                            int bonus2 = bonusLastFloor;
                            Integer num;
                            num = Utility.parseInt(aryString[1]);
                            if (num != null) {
                                bonus1 = num;
                            }
                            num = Utility.parseInt(aryString[2]);
                            if (num != null) {
                                bonus2 = num;
                            }
                            Calculator calc = new Calculator();
                            if (!calc.compile(aryString[3])) {
                                continue;
                            }
                            Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = bonus1; bonus <= bonus2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    param.put("floor", 1d * floor);
                                    param.put("bfloor", 1d * bonus);
                                    floorMap.get(floor).bonusFloors.get(bonus).baseFloor = calc.calc(param).intValue();
                                }
                            }
                        } else {
                            Integer num;
                            num = Utility.parseInt(aryString[1]);
                            if (num != null) {
                                floor1 = num;
                            }
                            num = Utility.parseInt(aryString[2]);
                            if (num != null) {
                                floor2 = num;
                            }
                            Calculator calc = new Calculator();
                            if (!calc.compile(aryString[3])) {
                                continue;
                            }
                            Map<String, Double> param = Collections.synchronizedMap(new LinkedHashMap<>());
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                param.put("floor", 1d * floor);
                                floorMap.get(floor).baseFloor = calc.calc(param).intValue();
                            }
                        }
                    }
                }

                // Switches the rest of this file into bonus mode; column 1 is the first main
                // floor, 1 if unreadable, and column 2 the last, lastFloor if missing or
                // unreadable. No line switches back to main-floor mode.
                if (line.startsWith("@ボーナスフロア設定")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 2) {
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            bonusFloor1 = num;
                        } else {
                            bonusFloor1 = 1;
                        }
                        if (aryString.length >= 3) {
                            num = Utility.parseInt(aryString[2]);
                            if (num != null) {
                                bonusFloor2 = num;
                            } else {
                                bonusFloor2 = lastFloor;
                            }
                        } else {
                            bonusFloor2 = lastFloor;
                        }
                        isBonusFloor = true;
                    }
                }
                // The count is kept as display text: 2,3 becomes 2～3 and a single value stays as
                // written.
                if (line.startsWith("固定モンスターの数")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    String str[] = aryString[3].split(",");
                                    if (str != null) {
                                        if (str.length >= 2) {
                                            str[0] = str[0] + "～" + str[1];
                                        }
                                        floorMap.get(floor).bonusFloors.get(bonus).reserveMonstersCount = str[0];
                                    }
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                String str[] = aryString[3].split(",");
                                if (str != null) {
                                    if (str.length >= 2) {
                                        str[0] = str[0] + "～" + str[1];
                                    }
                                    floorMap.get(floor).reserveMonstersCount = str[0];
                                }
                            }
                        }
                    }
                }
                if (line.startsWith("ボスモンスターの数")) {
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    String str[] = aryString[3].split(",");
                                    if (str != null) {
                                        if (str.length >= 2) {
                                            str[0] = str[0] + "～" + str[1];
                                        }
                                        floorMap.get(floor).bonusFloors.get(bonus).bossMonstersCount = str[0];
                                    }
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                String str[] = aryString[3].split(",");
                                if (str != null) {
                                    if (str.length >= 2) {
                                        str[0] = str[0] + "～" + str[1];
                                    }
                                    floorMap.get(floor).bossMonstersCount = str[0];
                                }
                            }
                        }
                    }
                }
                // 固定モンスター
                if (line.startsWith("固定モンスター")) {
                    // 固定モンスター: column 3 must name a monster from monster_data; it gets the -100
                    // marker on the range, shown as 固定.
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        if (!monsterDataMap.containsKey(aryString[3])) {
                            continue;
                        }
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    floorMap.get(floor).bonusFloors.get(bonus).reserveMonsters.put(aryString[3], -100);
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                floorMap.get(floor).reserveMonsters.put(aryString[3], -100);
                            }
                        }
                        // 出現率0と固定の変換
                        if (!floorMap.containsKey(0)) {
                            floorMap.put(0, new Floor());
                        }
                        // A monster fixed anywhere gets the -111 marker on floor 0, so the
                        // catalogue shows a blank rate instead of 出現なし.
                        if (floorMap.get(0).monsters.containsKey(aryString[3])) {
                            floorMap.get(0).monsters.put(aryString[3], -111); // 出現率に必要なフロアとして
                        }
                    }
                }
                // ボスモンスター
                if (line.startsWith("ボスモンスター")) {
                    // ボスモンスター: like 固定モンスター, with the -999 marker shown as ボス.
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        if (!monsterDataMap.containsKey(aryString[3])) {
                            continue;
                        }
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    floorMap.get(floor).bonusFloors.get(bonus).bossMonsters.put(aryString[3], -999);
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                floorMap.get(floor).bossMonsters.put(aryString[3], -999);
                            }
                        }
                        // 出現率0と固定の変換
                        if (!floorMap.containsKey(0)) {
                            floorMap.put(0, new Floor());
                        }
                        if (floorMap.get(0).monsters.containsKey(aryString[3])) {
                            floorMap.get(0).monsters.put(aryString[3], -111); // 出現率に必要なフロアとして
                        }
                    }
                }

                // HP/攻撃力/防御力の変化
                if (line.startsWith("敵のHP変化") || line.startsWith("敵の攻撃力変化") || line.startsWith("敵の防御力変化")) {
                    // 敵のHP変化, 敵の攻撃力変化 and 敵の防御力変化 build one formula over HP, AT or DF and store it
                    // in changeCalc under that key for each floor in range.
                    String[] aryString = line.split("\t");
                    if (aryString.length >= 4) {
                        int floor1 = 1;
                        int floor2 = lastFloor;
                        Integer num;
                        num = Utility.parseInt(aryString[1]);
                        if (num != null) {
                            floor1 = num;
                        }
                        num = Utility.parseInt(aryString[2]);
                        if (num != null) {
                            floor2 = num;
                        }
                        Double lmin = null;
                        Double lmax = null;
                        String str[] = aryString[3].split(";");
                        // The keyword is reduced to HP, AT or DF, with full-width ＨＰ accepted;
                        // that name is both the changeCalc key and the formula's starting text.
                        String mode = aryString[0];
                        mode = mode.replace("敵の", "");
                        mode = mode.replace("変化", "");
                        mode = mode.replace("ＨＰ", "HP");
                        mode = mode.replace("攻撃力", "AT");
                        mode = mode.replace("防御力", "DF");
                        String formula = mode;
                        Double num2;
                        // Column 3 is split on ; and each piece extends or replaces formula in
                        // turn: a piece that is not a number is appended, so *2 gives HP*2; a
                        // number written with = is appended without the =, so =+10 gives HP+10
                        // when +10 reads as a number; a bare number replaces the formula.
                        for (int i = 0; i < str.length; i++) {
                            // A trailing {lmin=..,lmax=..} sets bounds that persist for later
                            // pieces, and each piece then wraps the formula, e.g. HP*2 with lmin=5
                            // becomes range_min(HP*2,5.0).
                            String[] str2 = str[i].split("\\{");
                            if (str2.length == 2) {
                                str[i] = str2[0];
                                str2[1] = str2[1].replace("}", "");
                                // {lmin=..,lmax=..} の範囲指定
                                String[] ranges = str2[1].split(",");
                                for (int j = 0; j < ranges.length; j++) {
                                    if (ranges[j].startsWith("lmin=")) {
                                        lmin = Utility.parseDouble(ranges[j].replace("lmin=", ""));
                                    }
                                    if (ranges[j].startsWith("lmax=")) {
                                        lmax = Utility.parseDouble(ranges[j].replace("lmax=", ""));
                                    }
                                }
                            }
                            String value = str[i].replace("=", "");
                            num2 = Utility.parseDouble(value);
                            if (num2 == null) // 変数かどうかのチェック
                            {
                                formula = formula + value;
                                if ((lmin != null) && (lmax != null)) {
                                    formula = "range(" + formula + "," + lmin + "," + lmax + ")";
                                } else if ((lmin != null) && (lmax == null)) {
                                    formula = "range_min(" + formula + "," + lmin + ")";
                                } else if ((lmin == null) && (lmax != null)) {
                                    formula = "range_max(" + formula + "," + lmax + ")";
                                }
                            } else {
                                if (str[i].indexOf("=") != -1) {
                                    formula = formula + value;
                                } else {
                                    formula = num2.toString();
                                }
                                if ((lmin != null) && (lmax != null)) {
                                    formula = "range(" + formula + "," + lmin + "," + lmax + ")";
                                } else if ((lmin != null) && (lmax == null)) {
                                    formula = "range_min(" + formula + "," + lmin + ")";
                                } else if ((lmin == null) && (lmax != null)) {
                                    formula = "range_max(" + formula + "," + lmax + ")";
                                }
                            }
                        }
                        // In bonus mode the formula goes to bonus floors, where the monster list
                        // uses it only for that bonus number.
                        if (isBonusFloor) {
                            if ((bonusLastFloor != -1) && (floor2 > bonusLastFloor)) {
                                floor2 = bonusLastFloor;
                            }
                            for (int floor = bonusFloor1; floor <= bonusFloor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                for (int bonus = floor1; bonus <= floor2; bonus++) {
                                    if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                        floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                    }
                                    // A new Calculator per floor, stored only if the formula
                                    // compiles; a later line with the same key replaces it.
                                    Calculator calc = new Calculator();
                                    if (calc.compile(formula)) {
                                        floorMap.get(floor).bonusFloors.get(bonus).changeCalc.put(mode, calc);
                                    }
                                }
                            }
                        } else {
                            for (int floor = floor1; floor <= floor2; floor++) {
                                if (!floorMap.containsKey(floor)) {
                                    floorMap.put(floor, new Floor());
                                }
                                Calculator calc = new Calculator();
                                if (calc.compile(formula)) {
                                    floorMap.get(floor).changeCalc.put(mode, calc);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // モンスターデータをインクルード
    private void includeMonster(String dir) {
        // Reads monster.txt. Columns: 0 name, 1 weight (100 if unreadable), 2 first floor, 3 last
        // floor, optional 4 bonus range a,b; a line whose floors or bonus numbers do not parse is
        // skipped.
        Path p = Paths.get(Config.getInstance().path, dir, "monster.txt");
        if (!Files.exists(p)) {
            return;
        }
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    includeMonster(line);
                    continue;
                }
                String[] aryString = line.split("\t");

                // 最終階の省略時は最終階まで
                if (aryString.length == 3) {
                    // Three columns mean the last floor was left out and lastFloor is used.
                    String oneString[] = new String[4];
                    oneString[0] = aryString[0];
                    oneString[1] = aryString[1];
                    oneString[2] = aryString[2];
                    oneString[3] = "" + getLastFloor();
                    aryString = oneString;
                }

                if (aryString.length >= 4) {
                    int bonusFloor1 = -1, bonusFloor2 = -1;
                    // The bonus range is used only when column 4 has exactly two comma parts; any
                    // other shape places the monster on main floors.
                    if (aryString.length >= 5) {
                        String val[] = aryString[4].split(",");
                        if (val.length == 2) {
                            Integer num = Utility.parseInt(val[0]);
                            if (num != null) {
                                bonusFloor1 = num;
                            } else {
                                continue;
                            }
                            num = Utility.parseInt(val[1]);
                            if (num != null) {
                                bonusFloor2 = num;
                            } else {
                                continue;
                            }
                        }
                    }
                    Integer tryInteger;
                    int freq = 100;
                    tryInteger = Utility.parseInt(aryString[1]);
                    if (tryInteger != null) {
                        freq = tryInteger;
                    }
                    tryInteger = Utility.parseInt(aryString[2]);
                    if (tryInteger == null) {
                        continue;
                    }
                    int floor1 = tryInteger;
                    tryInteger = Utility.parseInt(aryString[3]);
                    if (tryInteger == null) {
                        continue;
                    }
                    int floor2 = tryInteger;
                    // 出現モンスター一覧
                    boolean canSupply = false;
                    for (int floor = floor1; floor <= floor2; floor++) {
                        if (!floorMap.containsKey(floor)) {
                            floorMap.put(floor, new Floor());
                        }
                        int curFreq = 0;
                        if ((bonusFloor1 != -1) && (bonusFloor2 != -1)) {
                            for (int bonus = bonusFloor1; bonus <= bonusFloor2; bonus++) {
                                if (!floorMap.get(floor).bonusFloors.containsKey(bonus)) {
                                    floorMap.get(floor).bonusFloors.put(bonus, new BonusFloor());
                                }
                                // Weights add up: a monster listed twice for a floor with 50 and
                                // 30 ends with 80, and a stored -1 counts as 0 before adding.
                                int markFreq = freq;
                                if (floorMap.get(floor).bonusFloors.get(bonus).monsters.containsKey(aryString[0])) {
                                    curFreq = floorMap.get(floor).bonusFloors.get(bonus).monsters.get(aryString[0]);
                                    if (curFreq == -1) {
                                        curFreq = 0;
                                    }
                                    markFreq += curFreq;
                                }
                                floorMap.get(floor).bonusFloors.get(bonus).monsters.put(aryString[0], markFreq);
                                // Placement on any floor below lastFloor makes the monster count
                                // as supplied.
                                if (floor < lastFloor) {
                                    canSupply = true;
                                }
                            }
                        } else {
                            int markFreq = freq;
                            if (floorMap.get(floor).monsters.containsKey(aryString[0])) {
                                curFreq = floorMap.get(floor).monsters.get(aryString[0]);
                                if (curFreq == -1) {
                                    curFreq = 0;
                                }
                                markFreq += curFreq;
                            }
                            floorMap.get(floor).monsters.put(aryString[0], markFreq);
                            if (floor < lastFloor) {
                                canSupply = true;
                            }
                        }
                    }
                    // Supplied monsters with a positive weight get -111 on floor 0 in place of
                    // -112, so the catalogue stops showing them as 出現なし.
                    if (canSupply && (freq > 0)) {
                        // 出現率に必要なフロアとして
                        if (floorMap.containsKey(0) && floorMap.get(0).monsters.containsKey(aryString[0])) {
                            floorMap.get(0).monsters.put(aryString[0], -111);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
    }

    // モンスターデータ設定をインクルード
    private void includeConfigMonster(String dir) {
        // Reads config_monster.txt, writing onto the shared MonsterData objects in monsterDataMap,
        // so every later clone carries the changes.
        Path p = Paths.get(Config.getInstance().path, dir, "config_monster.txt");
        if (!Files.exists(p)) {
            return;
        }
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    includeConfigMonster(line);
                    continue;
                }
                String[] aryString = line.split("\t");
                if (aryString == null) {
                    continue;
                }
                int length = aryString.length;
                if (length == 0) {
                    continue;
                }
                // Column counts above 21 are treated as 21; lines for unknown names are skipped.
                if (length >= 21) {
                    length = 21;
                }
                if (monsterDataMap.containsKey(aryString[0])) {
                    MonsterData oneData = monsterDataMap.get(aryString[0]);
                    // 列数に応じて以降の列も順に設定する
                    switch (length) {
                        // Cases fall through, so a line with n columns enters at case n and sets
                        // every handled column below it down to column 1: 20 nickname, 15 type
                        // letters, 12 印, 8 experience, 7 まもり, 6 ちから, 5 HP, 4 器, 3 素質, 2 最大レベル, 1
                        // 基本レベル; other columns are not read.
                        case 21:
                            // The nickname is kept apart in nickNameDataMap, and
                            // getAppearsMonsterDataList shows it in place of the name.
                            if (!"".equals(aryString[20])) {
                                nickNameDataMap.put(aryString[0], aryString[20]);
                            }
                        case 20:
                        case 19:
                        case 18:
                        case 17:
                        case 16:
                            String type = aryString[15];
                            if (!"".equals(type)) {
                                // Each type letter becomes a label plus /, then the last / is cut
                                // off: 獣飛 gives 獣/飛行/ and then 獣/飛行.
                                type = type.replace("無", "ノーマル/");
                                type = type.replace("獣", "獣/");
                                type = type.replace("吸", "ドレイン/");
                                type = type.replace("人", "人形/");
                                type = type.replace("飛", "飛行/");
                                type = type.replace("死", "アンデッド/");
                                type = type.replace("水", "水棲/");
                                type = type.substring(0, type.lastIndexOf("/"));
                                oneData.タイプ.set(type);
                            }
                        case 15:
                        case 14:
                        case 13:
                            type = aryString[12];
                            if (!"".equals(type)) {
                                oneData.印.set(type);
                            }
                        case 12:
                        case 11:
                        case 10:
                        case 9:
                            // Empty or unreadable numbers leave the stored value untouched.
                            Integer num = Utility.parseInt(aryString[8]);
                            if (num != null) {
                                oneData.経験値.set(num);
                            }
                        case 8:
                            num = Utility.parseInt(aryString[7]);
                            if (num != null) {
                                oneData.まもり.set(num);
                            }
                        case 7:
                            num = Utility.parseInt(aryString[6]);
                            if (num != null) {
                                oneData.ちから.set(num);
                            }
                        case 6:
                            num = Utility.parseInt(aryString[5]);
                            if (num != null) {
                                oneData.HP.set(num);
                            }
                        case 5:
                            num = Utility.parseInt(aryString[4]);
                            if (num != null) {
                                oneData.器.set(num);
                            }
                        case 4:
                            num = Utility.parseInt(aryString[3]);
                            if (num != null) {
                                oneData.素質.set(num);
                            }
                        case 3:
                            num = Utility.parseInt(aryString[2]);
                            if (num != null) {
                                oneData.最大レベル.set(num);
                            }
                        case 2:
                            num = Utility.parseInt(aryString[1]);
                            if (num != null) {
                                oneData.基本レベル.set(num);
                            }
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
    }

    // ヘッダをインクルード
    private void includeHeader(String dir) {
        // Reads header.txt for a 基本ダンジョン line naming a base dungeon directory; that dungeon's
        // base, floor, monster and monster-config files are read into this object, and only the
        // first such line counts.
        Path p = Paths.get(Config.getInstance().path, dir, "header.txt");
        if (!Files.exists(p)) {
            return;
        }
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("基本ダンジョン")) {
                    // The keyword and all tabs are removed, leaving the directory name.
                    line = line.replace("基本ダンジョン", "");
                    line = line.replace("\t", "");
                    if (line == null) {
                        continue;
                    }
                    // The base dungeon's item.txt, config_item.txt and config_ability.txt are not
                    // read here.
                    includeBase(line);
                    includeFloor(line);
                    includeMonster(line);
                    includeConfigMonster(line);
                    break;
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
    }

    // 基本をインクルード
    private void includeBase(String dir) {
        // Reads base.txt: goal floors, the monster loop, damage and capture formulas and the
        // possession switch.
        Path p = Paths.get(Config.getInstance().path, dir, "base.txt");
        if (!Files.exists(p)) {
            return;
        }
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("Shift-JIS"))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                line = multiLineCheck(line, br);
                if (line.startsWith("include\t")) {
                    line = line.replace("include", "");
                    line = line.replace("\t", "");
                    includeBase(line);
                    continue;
                }
                // 目標階数 takes every readable number after the keyword, comma- or tab-separated:
                // 目標階数 with 30,99 adds 30 and 99 to lastFloors and sets lastFloor to 99.
                if (line.startsWith("目標階数")) {
                    // 「,」区切りにも対応
                    line = line.replace(",", "\t");
                    String[] aryString = line.split("\t");
                    if ((aryString == null) || (aryString.length < 2)) {
                        continue;
                    }
                    int max = 0;
                    for (int i = 1; i < aryString.length; i++) {
                        Integer num = Utility.parseInt(aryString[i]);
                        if (num != null) {
                            if (!lastFloors.contains(num)) {
                                lastFloors.add(num);
                            }
                            if (num > max) {
                                max = num;
                            }
                        }
                    }
                    lastFloor = max;
                }
                // Needs three integers; the locals hold them until all three have parsed.
                if (line.startsWith("モンスター出現ループ")) {
                    line = line.replace(",", "\t");
                    String[] aryString = line.split("\t");
                    if ((aryString == null) || (aryString.length < 4)) {
                        continue;
                    }
                    int loopA = 100;
                    int loopB = 1;
                    int loopC = 100;
                    Integer num = Utility.parseInt(aryString[1]);
                    if (num != null) {
                        loopA = num;
                    } else {
                        continue;
                    }
                    num = Utility.parseInt(aryString[2]);
                    if (num != null) {
                        loopB = num;
                    } else {
                        continue;
                    }
                    num = Utility.parseInt(aryString[3]);
                    if (num != null) {
                        loopC = num;
                    } else {
                        continue;
                    }
                    this.loopA = loopA;
                    this.loopB = loopB;
                    this.loopC = loopC;
                }
                // ダメージ計算式: column 1 is the formula, optionally followed by [min=..,max=..] in
                // either order, e.g. attack*2[min=1] compiles attack*2 and sets damageCalc.min to
                // 1.
                if (line.startsWith("ダメージ計算式")) {
                    String[] aryString = line.split("\t");
                    if ((aryString == null) || (aryString.length == 1)) {
                        continue;
                    }
                    String defCalcString = "if (attack<1,1, (attack/4) + (attack*3/4)*(((3^(-1/attack))^defense)) )";
                    // The bounds are set before compiling and stay even if the formula then fails.
                    String[] str = aryString[1].split("\\[");
                    if (str.length >= 2) {
                        aryString[1] = str[0];
                        str[1] = str[1].replace(" ", "");
                        str[1] = str[1].replace("]", "");
                        String bounds[] = str[1].split(",");
                        Double num = null;
                        if (bounds[0].indexOf("min=") != -1) {
                            num = Utility.parseDouble(bounds[0].replace("min=", ""));
                            damageCalc.min = num;
                        } else if (bounds[0].indexOf("max=") != -1) {
                            num = Utility.parseDouble(bounds[0].replace("max=", ""));
                            damageCalc.max = num;
                        }
                        if (bounds.length >= 2) {
                            if (bounds[1].indexOf("min=") != -1) {
                                num = Utility.parseDouble(bounds[1].replace("min=", ""));
                                damageCalc.min = num;
                            } else if (bounds[1].indexOf("max=") != -1) {
                                num = Utility.parseDouble(bounds[1].replace("max=", ""));
                                damageCalc.max = num;
                            }
                        }
                    }
                    // A formula that does not compile is replaced by defCalcString, the same text
                    // loadBaseData compiles.
                    if (!damageCalc.compile(aryString[1])) {
                        damageCalc.compile(defCalcString);
                    }
                }
                // Only the exact line with one tab and on enables possession; nothing here resets
                // it.
                if (line.equals("魂モンスターが憑依できる\ton")) {
                    hyoui = true;
                }
                // 捕獲率
                if (line.startsWith("魂モンスター捕獲率計算式")) {
                    // As with the damage formula, a trailing [min=..,max=..] sets scoutCalc's
                    // bounds.
                    String[] aryString = line.split("\t");
                    if (aryString == null) {
                        continue;
                    }
                    // All spaces go first, so the bracket and comma parsing below sees compact
                    // text.
                    aryString[1] = aryString[1].replace(" ", "");
                    Double num = 0d;
                    // calc is only a trial compiler: scoutCalc is compiled only with a formula
                    // calc has already accepted.
                    Calculator calc = new Calculator();
                    String str[] = aryString[1].split("\\[");
                    if (str.length >= 2) {
                        aryString[1] = str[0];
                        str[1] = str[1].replace(" ", "");
                        str[1] = str[1].replace("]", "");
                        String bounds[] = str[1].split(",");
                        if (bounds[0].indexOf("min=") != -1) {
                            num = Utility.parseDouble(bounds[0].replace("min=", ""));
                            scoutCalc.min = num;
                        } else if (bounds[0].indexOf("max=") != -1) {
                            num = Utility.parseDouble(bounds[0].replace("max=", ""));
                            scoutCalc.max = num;
                        }
                        if (bounds.length >= 2) {
                            if (bounds[1].indexOf("min=") != -1) {
                                num = Utility.parseDouble(bounds[1].replace("min=", ""));
                                scoutCalc.min = num;
                            } else if (bounds[1].indexOf("max=") != -1) {
                                num = Utility.parseDouble(bounds[1].replace("max=", ""));
                                scoutCalc.max = num;
                            }
                        }
                    }
                    if("".equals(aryString[1])){
                        // 空の場合は既定の式
                        aryString[1] = "range(40+Lv-monsterLv,5,100),256";
                    }
                    // 後ろの「,」から順に割り算として解釈を試す
                    int c = aryString[1].length();
                    while (true) {
                        // The last comma that yields a compilable pair is read as the division
                        // of the whole left side by the whole right side, so commas inside
                        // function arguments to its left survive. The default
                        // range(40+Lv-monsterLv,5,100),256 becomes
                        // (range(40+Lv-monsterLv,5,100))/(256), the formula loadBaseData
                        // compiles.
                        int lastIndex = aryString[1].lastIndexOf(",", c);
                        if (lastIndex == -1) {
                            // No comma gave a usable split, so the whole text is read as a
                            // percentage: 50 becomes (50)/100. If even that fails to compile,
                            // scoutCalc keeps its previous formula.
                            String formula = "(" + aryString[1] + ")/" + 100;
                            if (calc.compile(formula)) {
                                scoutCalc.compile(formula);
                            }
                            break;
                        }
                        // lastIndexOf(",", c) finds the last comma at or before c; after a failed
                        // try, c moves in front of that comma, so the next pass tries the comma
                        // further left.
                        String formula = "(" + aryString[1].substring(0, lastIndex) + ")/(" + aryString[1].substring(lastIndex + 1) + ")";
                        if (calc.compile(formula)) {
                            scoutCalc.compile(formula);
                            break;
                        }
                        c = lastIndex - 1;
                    }
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
    }

    // ベースデータを読み込む
    private void loadBaseData() {
        // 既定の計算式
        // Defaults are compiled first so that base.txt lines can replace them. With ^ read as
        // power, attack 10 and defense 10 give 10/4 + 7.5 * (3^-0.1)^10 = 2.5 + 7.5/3 = 5;
        // defense 0 gives 10, and an attack below 1 gives 1.
        damageCalc.compile("if (attack<1,1, (attack/4) + (attack*3/4)*(((3^(-1/attack))^defense)) )");
        // The same text as the default that base.txt gets when its capture formula is empty, once
        // its comma becomes a division.
        scoutCalc.compile("range(40+Lv-monsterLv,5,100) / 256");
        // モンスター情報
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("monster_data"), "UTF-8"))) {
            // monster_data is a UTF-8 class-path resource of comma-separated rows, not a dungeon
            // file; a missing resource or read error ends this loading without a message.
            for (String line; (line = br.readLine()) != null;) {
                if (line.startsWith("//")) {
                    continue;
                }
                String[] aryString = line.split(",");
                // Rows with 11 fields get an empty twelfth; any other length except 12 is dropped.
                if (aryString.length == 11) {
                    String[] b = aryString;
                    aryString = new String[12];
                    for (int i = 0; i < 11; i++) {
                        aryString[i] = b[i];
                    }
                    aryString[11] = "";
                }
                if (aryString.length != 12) {
                    continue;
                }
                monsterDataMap.put(aryString[0], new MonsterData(aryString));
                // 基本モンスター
                if (!floorMap.containsKey(0)) {
                    floorMap.put(0, new Floor());
                }
                // The four shopkeepers get -111 on floor 0, so the catalogue does not list them as
                // 出現なし.
                floorMap.get(0).monsters.put("店主", -111); // 出現率に必要なフロアとして
                floorMap.get(0).monsters.put("炎の店主", -111);
                floorMap.get(0).monsters.put("氷の店主", -111);
                floorMap.get(0).monsters.put("雷の店主", -111);
                // Every other monster starts as -112, 出現なし, until a placement marks it -111.
                if (!floorMap.get(0).monsters.containsKey(aryString[0])) {
                    floorMap.get(0).monsters.put(aryString[0], -112); // 出現率に必要なフロアとして
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
        // アイテム情報
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("item_data"), "UTF-8"))) {
            // item_data lists item names one per line under @ category lines such as @武器; type
            // carries the current category to each item that follows.
            String type = "";
            for (String line; (line = br.readLine()) != null;) {
                if (line.equals("")) {
                    continue;
                }
                if (line.startsWith("@")) // @武器とか
                {
                    type = line;
                    continue;
                }
                // The ItemData's other fields start empty; the list fills its source columns per
                // query.
                ItemData addItem = new ItemData(line, "", "", "", "", "");
                addItem.type = type;
                itemDataMap.put(line, addItem);
                // 基本アイテム
                if (!floorMap.containsKey(0)) {
                    floorMap.put(0, new Floor());
                }
                // Each item starts on floor 0 with 0 in all four sources.
                if (!floorMap.get(0).items.containsKey(line)) {
                    floorMap.get(0).items.put(line, new ItemFrequency(0, 0, 0, 0));
                }
            }
        } catch (Exception ex) {
            // 読み込めない場合は無視
        }
    }

    // 引用符で囲まれて複数行にまたがる文を1行にまとめる
    private String multiLineCheck(String line, BufferedReader br) throws Exception {
        // Joins a line whose double quotes are unbalanced with the following lines until their
        // count is even, then strips every quote. The joint is a backslash followed by the letter
        // n, not a line break, so a field opened with a quote on one line and closed on the next
        // comes back as one line with those two characters between the parts.
        int loopCount = 0;
        int index = line.indexOf("\"");
        if (index != -1) {
            loopCount++;
            while (true) {
                // Counts the quotes after the last one counted; continue keeps scanning the same
                // text.
                index = line.indexOf("\"", index + 1);
                if (index != -1) {
                    loopCount++;
                    continue;
                }
                if ((loopCount % 2) == 0) {
                    line = line.replace("\"", "");
                    return line;
                }
                // Odd count: the next line is appended and scanning resumes from the last quote
                // already counted, so each quote is counted once; at end of file the joined text
                // comes back with its quotes still in it.
                String str = br.readLine();
                if (str == null) {
                    // ファイルの終端
                    return line;
                }
                index = line.lastIndexOf("\"");
                line = line + "\\n" + str;
            }
        }
        // A line without quotes is returned unchanged.
        return line;
    }
}
