/*
 * JavaFX desktop tool that, for a chosen dungeon data set, shows the monsters and items on a floor
 * and estimates for each monster its scout rate and the damage taken and dealt, from the player's
 * level, attack, defense, MP, gold, turn counts, toggles and the equipped weapon and shield marks.
 * start loads Config, builds the window from FXML and, on close, copies window geometry, selected
 * dungeon and column visibility from Session back into Config and saves it. initialize wires every
 * control so that a change ends in calc(), which reads all inputs, fills the summary labels and
 * writes the computed values into each MonsterData's properties. Shared state is the static stage,
 * the current Dungeon and the two lists of mark choice boxes. start must assign the stage before
 * the FXML load, because initialize attaches listeners to it.
 */
package jp.s4x.nanakamonster;

import java.io.File;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import jp.s4x.NanakaIO;
import jp.s4x.debug.Debug;

public class Unit extends Application implements Initializable {
	/**
	 * Shown in the window title; checkUpdate compares it by exact string equality with the version
	 * the update check returns.
	 */
	private static final String VERSION="2.1.0";
	/**
	 * Static so that any instance of this class can reach the stage set in start; initialize adds
	 * size listeners to it, and the close handler resets it to null.
	 */
	private static Stage thisStage = null;
	/**
	 * Stays null until a dungeon is selected and Dungeon.get returns one; resetData and calc
	 * return at once while it is null, and the spinner initialisers fall back to fixed ranges.
	 */
	private Dungeon dungeon;
	/**
	 * Holds the eleven weapon-mark choice boxes built in initialize; calc counts how often each
	 * mark is selected across them.
	 */
	private List<ChoiceBox<String>> inChoiceList=new ArrayList<>();
	/**
	 * Holds the eleven shield-mark choice boxes, counted the same way for damage taken.
	 */
	private List<ChoiceBox<String>> inChoiceList2=new ArrayList<>();

	@FXML private TabPane tabPane;
	@FXML private ChoiceBox<String> choiceBoxDungeonList;
	@FXML private Spinner<Integer> spinnerFloor;
	@FXML private CheckBox checkBoxBonus;
	@FXML private Spinner<Integer> spinnerBonusFloor;
	@FXML private Spinner<Integer> spinnerLv;
	@FXML private Spinner<Integer> spinnerAt;
	@FXML private Spinner<Integer> spinnerDf;
	@FXML private Spinner<Integer> spinnerMp;
	@FXML private Spinner<Integer> spinnerMonsterLv;
	@FXML private TextField fieldDungeonDir;
	@FXML private Button buttonGold;
	@FXML private Button buttonTurn;
	@FXML private Button buttonTotalTurn;
	@FXML private Label shizune;
	@FXML private TableView<MonsterData> monsterTable;
	@FXML private TableView<ItemData> itemTable;
	@FXML private TableColumn<MonsterData, String> col0;		//名前
	@FXML private TableColumn<MonsterData, Integer> col1;	//基本レベル
	@FXML private TableColumn<MonsterData, Integer> col2;	//最大レベル
	@FXML private TableColumn<MonsterData, Integer> col3;	//素質
	@FXML private TableColumn<MonsterData, Integer> col4;	//ランク
	@FXML private TableColumn<MonsterData, String> col5;	//タイプ
	@FXML private TableColumn<MonsterData, Integer> col6;	//HP
	@FXML private TableColumn<MonsterData, Integer> col7;	//ちから
	@FXML private TableColumn<MonsterData, Integer> col8;	//まもり
	@FXML private TableColumn<MonsterData, Integer> col9;	//経験値
	@FXML private TableColumn<MonsterData, Integer> col10;	//器
	@FXML private TableColumn<MonsterData, String> col11;	//印
	@FXML private TableColumn<MonsterData, Double> col12;	//勧誘率
	@FXML private TableColumn<MonsterData, String> col13;	//出現率
	@FXML private TableColumn<MonsterData, String> col14;	//被ダメージ
	@FXML private TableColumn<MonsterData, String> col15;	//与ダメージ
	@FXML private TableColumn<ItemData, String> colI0;	//名前
	@FXML private TableColumn<ItemData, String> colI1;	//床
	@FXML private TableColumn<ItemData, String> colI2;	//店
	@FXML private TableColumn<ItemData, String> colI3;	//変化
	@FXML private TableColumn<ItemData, String> colI4;	//宝
	@FXML private CheckBox inHosei;
	@FXML private CheckBox ikari;
	@FXML private CheckBox sutemi;
	@FXML private CheckBox hebi;
	@FXML private CheckBox kinoko;
	@FXML private CheckBox nure;
	@FXML private CheckBox nanka;
	@FXML private CheckBox noreset;
	@FXML private CheckBox tainetu;
	@FXML private CheckBox kiba;
	@FXML private Label kaisou;
	@FXML private Label suiro;
	@FXML private Label Shop;
	@FXML private Label MH;
	@FXML private Label BonusKaidan;
	@FXML private Label HozonBox;
	@FXML private Label HenkaBox;
	@FXML private Label KyoukaBox;
	@FXML private CheckBox checkAll;
	@FXML private HBox buki_in;
	@FXML private HBox tate_in;
	@FXML private TextArea dinfo;
	@FXML private Label hyoui;
	@FXML private Label mcnt;
	@FXML private Label icnt;
	@FXML private ChoiceBox<String> choiceBoxItemTypeList;
	@FXML private ChoiceBox<String> choiceBoxItemLocationList;
	/**
	 * status2 shows the current window size as "WxH" and prefills the setSize dialog.
	 */
	@FXML private Label status;
	@FXML private Label status2;
	
	/**
	 * Config is loaded before the FXML so that initialize, which runs inside loader.load(),
	 * already sees the saved directory path, column visibility and noreset flag.
	 */
	@Override
	public void start(Stage stage) throws Exception { 
			// Must come before loader.load(), since initialize attaches width and height listeners
			// to thisStage.
			thisStage=stage;

			// loadConfig has to run before getInstance so the instance holds the values read from
			// the file.
			Config.loadConfig("nanakamonster.cfg");
			Config config=Config.getInstance();
			// The FXML and the icon are resolved from the classpath root, so both files must be
			// packaged there.
			FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("NanakaMonster.fxml"));
	        stage.setScene(new Scene(loader.load()));
	        stage.setTitle("Nanaka Monster "+VERSION);
	        // Keeps the window at least 248 pixels wide.
	        stage.setMinWidth(264-16);
	        stage.setX(config.iPosX);
	        stage.setY(config.iPosY);
	        stage.setWidth(config.iWidth);
	        stage.setHeight(config.iHeight);
	        // Runs only when the window's close request fires, so the saved layout is the one at
	        // that moment; the Session column flags are kept current by the visibility listeners
	        // in initTableView.
	        stage.setOnCloseRequest(e->{
	        	Config.getInstance().iPosX=stage.getX();
	        	Config.getInstance().iPosY=stage.getY();
	        	Config.getInstance().iWidth=stage.getWidth();
	        	Config.getInstance().iHeight=stage.getHeight();
	        	Config.getInstance().sDungeon=Session.selectedDungeon;
	        	Config.getInstance().visible_col0=Session.visible_col0;
	        	Config.getInstance().visible_col1=Session.visible_col1;
	        	Config.getInstance().visible_col2=Session.visible_col2;
	        	Config.getInstance().visible_col3=Session.visible_col3;
	        	Config.getInstance().visible_col4=Session.visible_col4;
	        	Config.getInstance().visible_col5=Session.visible_col5;
	        	Config.getInstance().visible_col6=Session.visible_col6;
	        	Config.getInstance().visible_col7=Session.visible_col7;
	        	Config.getInstance().visible_col8=Session.visible_col8;
	        	Config.getInstance().visible_col9=Session.visible_col9;
	        	Config.getInstance().visible_col10=Session.visible_col10;
	        	Config.getInstance().visible_col11=Session.visible_col11;
	        	Config.getInstance().visible_col12=Session.visible_col12;
	        	Config.getInstance().visible_col13=Session.visible_col13;
	        	Config.getInstance().visible_col14=Session.visible_col14;
	        	Config.getInstance().visible_col15=Session.visible_col15;
	        	Config.saveConfig("nanakamonster.cfg");
	        	thisStage=null;
	        });
			stage.getIcons().add(new Image("icon.png"));
	        stage.show();
	}

	public static void main(String[] args) {
		// Set before launch because the rendering pipeline reads it when the toolkit starts; false
		// turns off LCD subpixel text antialiasing.
		System.setProperty("prism.lcdtext", "false");
		
		Debug.set();
		launch(args);
	}

	/**
	 * Called whenever the floor, bonus flag or all-floors flag changes: the bonus checkbox is
	 * enabled only when the current floor's data has a bonus, and then every value is recomputed.
	 */
	private void resetData() {
		if(dungeon==null) { return; }
		checkBoxBonus.setDisable(!(dungeon.getFloor(spinnerFloor.getValueFactory().getValue()).hasBonus));
		calc();
	}

	/**
	 * Recomputes everything from the current controls: labels for the floor, then for each listed
	 * monster its adjusted HP, attack and defense, scout rate, damage taken and damage dealt,
	 * written back into that MonsterData's properties so the table cells update.
	 */
	private void calc() {
		if(dungeon==null) { return; }
		Integer iMonsterLv=spinnerMonsterLv.getValueFactory().getValue();
		Integer iLv=spinnerLv.getValueFactory().getValue();
		Integer iAt=spinnerAt.getValueFactory().getValue();
		Integer iDf=spinnerDf.getValueFactory().getValue();
		Integer iMp=spinnerMp.getValueFactory().getValue();
		// The gold button shows "N G", so the suffix is stripped before parsing; a null result
		// from parseInt counts as 0, as for the two turn counts below.
		Integer iGold=Utility.parseInt(buttonGold.getText().replace(" G", ""));
		if(iGold==null) { iGold=0; }
		Integer iTurn=Utility.parseInt(buttonTurn.getText());
		if(iTurn==null) { iTurn=0; }
		Integer iTotalTurn=Utility.parseInt(buttonTotalTurn.getText());
		if(iTotalTurn==null) { iTotalTurn=0; }
		// The damage ranges come from these ratios: the minimum uses NUMERATOR_MIN/DENOMINATOR and
		// the maximum NUMERATOR_MAX/DENOMINATOR.
		double NUMERATOR_MIN=dungeon.getNumerator_MIN();
		double NUMERATOR_MAX=dungeon.getNumerator_MAX();
		double DENOMINATOR=dungeon.getDenominator();
		// Fixed-ratio damage from the player's attack, truncated; with attack 100, a minimum ratio
		// of 0.875 and a maximum of 1.125, the first pair reads 70 ～ 90.
		String zissu="炎:"+(int)(iAt*0.8*NUMERATOR_MIN/DENOMINATOR)+" ～ "+(int)(iAt*0.8*NUMERATOR_MAX/DENOMINATOR)+
				"　冷:"+(int)(iAt*0.7*NUMERATOR_MIN/DENOMINATOR)+" ～ "+(int)(iAt*0.7*NUMERATOR_MAX/DENOMINATOR)+
				"　爆:"+(int)(iAt*1.2*NUMERATOR_MIN/DENOMINATOR)+" ～ "+(int)(iAt*1.2*NUMERATOR_MAX/DENOMINATOR)+
				"　雷:"+(int)(iAt*0.5*NUMERATOR_MIN/DENOMINATOR)+" ～ "+(int)(iAt*0.5*NUMERATOR_MAX/DENOMINATOR);
		shizune.setText(zissu);
		// 0.1＊(レベル-1)を追加 
		double hosei=1+(iMonsterLv-1)*0.1d;
		// Variables handed to the dungeon's scout and damage calculators; the player values are
		// set once, while monsterLv, attack and defense are overwritten for each monster and each
		// calculation.
		Map<String,Double> map=Collections.synchronizedMap(new LinkedHashMap<String,Double>());
		map.put("Lv", (double)iLv);
		map.put("MP", (double)iMp);
		map.put("gold", (double)iGold);
		map.put("turn", (double)iTurn);
		map.put("allturn", (double)iTotalTurn);
		
		Map<String,InEffect> inEffectMap=dungeon.getInEffectMap();
		Iterator<MonsterData> itm;
		Iterator<ItemData> iti;
		int sFloor=spinnerFloor.getValueFactory().getValue();
		// -1 means no bonus floor; it becomes the bonus spinner's value only while the bonus
		// checkbox is ticked.
		int bFloor=-1;
		if(checkBoxBonus.isSelected()) {
			bFloor=spinnerBonusFloor.getValueFactory().getValue();
		}
		// With "all" ticked the lists are requested with floor 0 and no bonus floor; the counts
		// and rates below still use the spinner floor.
		if(checkAll.isSelected()) {
			itm=dungeon.getAppearsMonsterDataList(0, -1).listIterator();
			iti=dungeon.getAppearsItemDataList(0, -1, choiceBoxItemTypeList.getValue(), choiceBoxItemLocationList.getValue()).listIterator();
		} else {
			itm=dungeon.getAppearsMonsterDataList(sFloor, bFloor).listIterator();
			iti=dungeon.getAppearsItemDataList(sFloor, bFloor, choiceBoxItemTypeList.getValue(), choiceBoxItemLocationList.getValue()).listIterator();
		}
		String dcnt=dungeon.getItemCount(sFloor, bFloor);
		if(dcnt!=null) {
			icnt.setText("アイテム配置数："+dcnt);
		} else {
			icnt.setText("");
		}
		dcnt=dungeon.getMonsterCount(sFloor, bFloor);
		if(dcnt!=null) {
			mcnt.setText("モンスター配置数："+dcnt);
		} else {
			mcnt.setText("");
		}
		// Null entries are skipped and each floor is printed one lower, so a stored 31 appears as
		// "30F ".
		List<Integer> flst=dungeon.getLastFloors();
		String txt="";
		for(int x=0;x<flst.size();x++) {
			if(flst.get(x)!=null) {
				txt+=(flst.get(x)-1)+"F ";
			}
		}
		kaisou.setText(txt);
		suiro.setText(dungeon.getSuiro(sFloor, bFloor, 0)+" %　(氷 "+dungeon.getSuiro(sFloor, bFloor, 1)+" %　溶岩 "+dungeon.getSuiro(sFloor, bFloor, 2)+" %)");
		Shop.setText(dungeon.getShopAndMH(sFloor, bFloor, 0)+" %");
		MH.setText(dungeon.getShopAndMH(sFloor, bFloor, 1)+" % ( "+dungeon.getShopAndMH(sFloor, bFloor, 2)+" % )");
		HozonBox.setText(dungeon.getBox(sFloor, bFloor, 0)+" %");
		HenkaBox.setText(dungeon.getBox(sFloor, bFloor, 1)+" %");
		KyoukaBox.setText(dungeon.getBox(sFloor, bFloor, 2)+" %");
		BonusKaidan.setText(dungeon.getBonusKaidan(sFloor, bFloor)+" %");
		if(dungeon.hyoui) {
			hyoui.setText("魂モンスターが憑依できる");
		} else {
			hyoui.setText("魂モンスターが憑依できない");
		}
		// Every entry is appended until one has an H value of at least 100; that entry then
		// replaces the whole text and stops further appending unless a later entry also reaches
		// 100. When getSpecial returns null the area keeps its earlier text.
		if(dungeon.getSpecial(sFloor, bFloor)!=null) {
			Iterator<String> idinf=dungeon.getSpecial(sFloor, bFloor).keySet().iterator();
			String k; int fl=0;
			dinfo.clear();
			while(idinf.hasNext()) {
				k=idinf.next();
				if(fl==0) {
					dinfo.appendText(k+"　("+dungeon.getSpecial(sFloor, bFloor).get(k).getValueH()+"%)"
							+" MH("+dungeon.getSpecial(sFloor, bFloor).get(k).getValueA()+"%)"
							+" 店("+dungeon.getSpecial(sFloor, bFloor).get(k).getValueD()+"%)"
							+"\r\n"
							);
				}
				if(dungeon.getSpecial(sFloor,bFloor).get(k).getValueH()>=100) {
					fl=1;
					dinfo.clear();
					dinfo.appendText(k+"　("+dungeon.getSpecial(sFloor, bFloor).get(k).getValueH()+"%)"
							+" MH("+dungeon.getSpecial(sFloor, bFloor).get(k).getValueA()+"%)"
							+" 店("+dungeon.getSpecial(sFloor, bFloor).get(k).getValueD()+"%)"
							+"\r\n"
							);

				}
			}
		}
		// Scrolls the info area back to its start after the appends.
		dinfo.positionCaret(0);
		while(itm.hasNext()) {
			MonsterData monster=itm.next();
			// Works in doubles so the level factor, additions and multipliers compound before the
			// single truncation when the values are written back.
			double hp=monster.HP.get();
			double atk=monster.ちから.get();
			double def=monster.まもり.get();
			hp*=hosei;
			atk*=hosei;
			// The monster's mark string; every mark rule below is a substring test on it.
			String s=monster.印.get();
			if(inHosei.isSelected()) {
				// Each matching key adds its H, A and D values once, even when it occurs several
				// times in s; the "儚" division comes after these additions.
				for(String k:inEffectMap.keySet()) {
					if(s.indexOf(k)!=-1) {
						InEffect effect=inEffectMap.get(k);
						hp+=effect.getValueH();
						atk+=effect.getValueA();
						def+=effect.getValueD();
					}
				}
				if(s.indexOf("儚")!=-1) { hp/=10; }
			}
			if(hebi.isSelected()) {
				if(s.indexOf("飲")!=-1) { atk*=1.5; }
			}
			// The longest run is tested first because "茸茸茸" also contains "茸茸" and "茸"; the
			// else-if chain applies exactly one factor.
			if(kinoko.isSelected()) {
				if(s.indexOf("茸茸茸")!=-1) { atk*=1.6; }
				else if(s.indexOf("茸茸")!=-1) { atk*=1.4; }
				else if(s.indexOf("茸")!=-1) { atk*=1.2; }
			}
			// Compares the counts of the two characters: "炎炎氷" gives -1, "炎氷氷" gives 1, and equal
			// counts, including none, give 0.
			int taisei=0;
			int 炎=0;
			int 氷=0;
			for(int x=0;x<s.length();x++) {
				if("炎".equals(s.substring(x, x+1))) { 炎++; }
				if("氷".equals(s.substring(x, x+1))) { 氷++; }
			}
			if(炎 >氷) { taisei=-1; }
			if(炎 <氷) { taisei= 1; }
			if(nure.isSelected()) {
				if(s.indexOf("氷")!=-1 && taisei==1) { atk*=1.2; def*=1.2; }
				if(s.indexOf("形")!=-1) { if(s.indexOf("復")==-1) { def*=0.7; } }
			}
			// These stack in order, so anger and the all-out toggle together multiply attack by 4,
			// and either of the last two sets defense to 0.
			if(ikari.isSelected()) { atk*=2; }
			if(sutemi.isSelected()) { atk*=2; def=0; }
			if(nanka.isSelected()) { def=0; }
			
			// Truncated to int and stored in the monster itself, which is what the table displays
			// and what the row colouring compares with.
			monster.HP.set((int)hp);
			monster.ちから.set((int)atk);
			monster.まもり.set((int)def);
			map.put("monsterLv", (double)monster.基本レベル.get());
			// The calculator receives the whole map, including the player values set above; its
			// result is scaled by 100 before being stored.
			Double scout=dungeon.getScoutCalculator().calc(map);
			scout*=100;
			monster.勧誘率.set(scout);
			
			// Rebuilt for each monster from the current boxes; empty and null selections are
			// skipped and duplicates counted, so two boxes set to "強" give 強=2. LinkedHashMap
			// keeps first-selection order, which matters for the shield marks below.
			Map<String,Integer> bukiMap=Collections.synchronizedMap(new LinkedHashMap<String,Integer>());
			for(int x=0;x<inChoiceList.size();x++) {
				String key=inChoiceList.get(x).getValue();
				if(key==null || "".equals(key)) { continue; }
				if(!bukiMap.containsKey(key)) { bukiMap.put(key, Integer.valueOf(0)); }
				bukiMap.put(key, Integer.valueOf(bukiMap.get(key)+1));
			}
			Map<String,Integer> tateMap=Collections.synchronizedMap(new LinkedHashMap<String,Integer>());
			for(int x=0;x<inChoiceList2.size();x++) {
				String key=inChoiceList2.get(x).getValue();
				if(key==null || "".equals(key)) { continue; }
				if(!tateMap.containsKey(key)) { tateMap.put(key, Integer.valueOf(0)); }
				tateMap.put(key, Integer.valueOf(tateMap.get(key)+1));
			}

			//被ダメージ
			map.put("attack", atk);
			map.put("defense", (double)iDf);
			Double dmg=dungeon.getDamageCalculator().calc(map);
			if(dmg!=null) {
				double rate=100d;
				double plus=0;
				// Either character in the monster's marks lowers the rate to 75.
				if(tainetu.isSelected()) {
					if(s.indexOf("炎")!=-1) {
						rate=75;
					} else if(s.indexOf("氷")!=-1) {
						rate=75;
					}
				}
				// Keys are handled in first-selection order: "界" scales the rate, and "強" then
				// adds a share of the current rate, so placing "界" first shrinks the later "強"
				// bonus. With rate 100 and one "界" valued 50, the rate becomes 50.
				for(String key:tateMap.keySet()) {
					switch(key) {
					case "界": rate=rate*(tateMap.get(key)*dungeon.getIn2DamageMap().get(key))/100;break;
					case "強": plus+=rate*(tateMap.get(key)*dungeon.getIn2DamagePlusMap().get(key))/100;break;
					case "ま": plus+=(tateMap.get(key)*dungeon.getIn2DamagePlusMap().get(key));break;
					}
				}
				// Truncated before the ratios; the critical figure kr uses twice this value at the
				// maximum ratio.
				int kei=Double.valueOf((dmg*rate)/100).intValue();
				int min=0;
				int max=0;
				int kr =0;
				kr =(int)((kei*2   )*NUMERATOR_MAX/DENOMINATOR);
				min=(int)( kei       *NUMERATOR_MIN/DENOMINATOR);
				max=(int)( kei       *NUMERATOR_MAX/DENOMINATOR);
				
				// A base of 1 or less forces all three figures to 1; the flat reduction is then
				// subtracted with int compound assignment, which truncates, and each result is
				// kept at least 1. A minimum of 20 with plus 5 becomes 15; 3 with plus 5 becomes
				// 1.
				if(kei<=1) { kr=1; min=1; max=1; }
				min-=plus; if(min<=1) { min=1; }
				max-=plus; if(max<=1) { max=1; }
				kr -=plus; if(kr <=1) { kr =1; }
				// Stored as "min ～ max(kr)".
				monster.被ダメージ.set(min+" ～ "+max+"("+kr+")");
			}
			//与ダメージ
			map.put("attack", (double)iAt);
			map.put("defense", def);
			dmg=dungeon.getDamageCalculator().calc(map);
			if(dmg!=null) {
				double rate=100d;
				double plus=0;
				// Type marks raise the rate by count times the dungeon's value only when the
				// monster's type contains the matching word; e.g. one "空" valued 50 against a
				// flying type turns 100 into 150. Element marks add flat damage when the monster
				// lacks that element, twice when it has the opposite one.
				for(String key:bukiMap.keySet()) {
					switch(key) {
					case "空":	if(monster.タイプ.get().indexOf("飛行")!=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "隼":	if(monster.タイプ.get().indexOf("飛行")!=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "吸":	if(monster.タイプ.get().indexOf("ドレイン")!=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "霊":	if(monster.タイプ.get().indexOf("ドレイン")!=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "人":	if(monster.タイプ.get().indexOf("人形") !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "機":	if(monster.タイプ.get().indexOf("人形") !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "獣":	if(monster.タイプ.get().indexOf("獣")  !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "猛":	if(monster.タイプ.get().indexOf("獣")  !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "退":	if(monster.タイプ.get().indexOf("アンデッド") !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "聖":	if(monster.タイプ.get().indexOf("アンデッド") !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "水":	if(monster.タイプ.get().indexOf("水棲") !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "海":	if(monster.タイプ.get().indexOf("水棲") !=-1) { rate+=bukiMap.get(key)*dungeon.getInDamageMap().get(key); } break;
					case "強":	plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); break;
					case "氷":	if(s.indexOf("氷")==-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); if(s.indexOf("炎")!=-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); } } break;
					case "炎":	if(s.indexOf("炎")==-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); if(s.indexOf("氷")!=-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); } } break;
					case "電":	if(s.indexOf("電")==-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); } break;
					// Applies only when the marks contain "炎" and "炎" outnumbers "氷".
					case "雫":	if(s.indexOf("炎")!=-1 && taisei==-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); } break;
					case "凍":	if(s.indexOf("氷")==-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); if(s.indexOf("炎")!=-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); } } break;
					case "紅":	if(s.indexOf("炎")==-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); if(s.indexOf("氷")!=-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); } } break;
					case "帝":	if(s.indexOf("電")==-1) { plus+=bukiMap.get(key)*dungeon.getInDamagePlusMap().get(key); } break;
					}
				}
				// Unlike damage taken, the rate is applied in double and truncated afterwards by
				// intValue.
				dmg=(dmg*rate)/100;
				// The fang toggle adds a flat 10 on top of the mark bonuses.
				if(kiba.isSelected()) { plus+=10; }
				int kei=dmg.intValue();
				int min=0;
				int max=0;
				int kr =0;
				min=(int)((kei       )*NUMERATOR_MIN/DENOMINATOR);
				kr =(int)((kei*2)*NUMERATOR_MAX/DENOMINATOR);
				max=(int)( kei       *NUMERATOR_MAX/DENOMINATOR);
				
				if(kei<=1) { kr=1; min=1; max=1; }
				// The flat bonus is added after the 1-minimum, with no upper clamp; int compound
				// assignment truncates any fractional part.
				min+=plus;
				max+=plus;
				kr +=plus;
				
				String hit=min+" ～ "+max+"("+kr+")";
				// With mark correction on, either mark overrides the whole range with a fixed 1
				// display.
				if(inHosei.isSelected()) {
					if(s.indexOf("儚")!=-1) { hit="1 ～ 1 (1)"; }
					if(s.indexOf("防")!=-1) { hit="1 ～ 1 (1)"; }
				}
				monster.与ダメージ.set(hit);
			}
		}
	}

    /**
     * Sets up all seven spinners' editors; the value factories are created later, in the
     * per-spinner initialisers.
     */
    private void initSpinners() {
    	spinnerFloor.getEditor().setTextFormatter(new TextFormatter<Integer>(new FloorIntegerStringConverter()));
    	spinnerBonusFloor.getEditor().setTextFormatter(new TextFormatter<Integer>(new FloorIntegerStringConverter()));
    	spinnerFloor.getEditor().setAlignment(Pos.CENTER_RIGHT);
    	spinnerBonusFloor.getEditor().setAlignment(Pos.CENTER_RIGHT);
    	spinnerLv.getEditor().setAlignment(Pos.CENTER_RIGHT);
    	spinnerAt.getEditor().setAlignment(Pos.CENTER_RIGHT);
    	spinnerDf.getEditor().setAlignment(Pos.CENTER_RIGHT);
    	spinnerMp.getEditor().setAlignment(Pos.CENTER_RIGHT);
    	spinnerMonsterLv.getEditor().setAlignment(Pos.CENTER_RIGHT);
    	
    	// 数字キーの連続入力をスピナーの値として反映する
    	EventHandler<KeyEvent> handler=new EventHandler<KeyEvent>() {
    		String typeText="";
    		Spinner oldSpinner=null;
			@Override
			public void handle(KeyEvent evt) {
				Spinner nowspinner=(Spinner)evt.getSource();
				if(nowspinner!=oldSpinner) { typeText=""; oldSpinner=nowspinner; }
				switch(evt.getCode()) {
					case DIGIT0:case NUMPAD0:
					case DIGIT1:case NUMPAD1:
					case DIGIT2:case NUMPAD2:
					case DIGIT3:case NUMPAD3:
					case DIGIT4:case NUMPAD4:
					case DIGIT5:case NUMPAD5:
					case DIGIT6:case NUMPAD6:
					case DIGIT7:case NUMPAD7:
					case DIGIT8:case NUMPAD8:
					case DIGIT9:case NUMPAD9:
						// Digits accumulate: typing 1 then 2 sets 1, then 12. If the next digit
						// would exceed the maximum, e.g. 123 against a maximum of 99, the buffer
						// is cleared and the value stays 12; any non-digit key also clears it.
						Integer x=Utility.parseInt(typeText+evt.getText());
						if(x!=null) {
							SpinnerValueFactory.IntegerSpinnerValueFactory fact=(SpinnerValueFactory.IntegerSpinnerValueFactory)nowspinner.getValueFactory();
							if(x>fact.getMax()) { typeText=""; break; }
							typeText+=evt.getText();
							fact.setValue(x);
						}
						break;
					default :
						typeText="";
				}
			}
    	};
    	spinnerFloor.setOnKeyPressed(handler);
    	spinnerBonusFloor.setOnKeyPressed(handler);
    	spinnerLv.setOnKeyPressed(handler);
    	spinnerAt.setOnKeyPressed(handler);
    	spinnerDf.setOnKeyPressed(handler);
    	spinnerMp.setOnKeyPressed(handler);
    	spinnerMonsterLv.setOnKeyPressed(handler);
    }
    /**
     * Lists the configured directory on a daemon thread and posts each add to the FX thread with
     * runLater; the first entry added becomes the value if none is set. Any exception, such as a
     * missing directory, ends the listing silently.
     */
    private void setChoiceBoxDungeonList() {
    	// 別スレッドでファイルを走査
        Thread thread = new Thread(() -> {
        	Path p = Paths.get(Config.getInstance().path);
    		try( DirectoryStream<Path> stream = Files.newDirectoryStream(p);) {
        		for( Path path : stream ) {
        			Platform.runLater(() -> {
        				choiceBoxDungeonList.getItems().add(path.getFileName().toString());
		    			if (choiceBoxDungeonList.getValue()==null) {
            				choiceBoxDungeonList.setValue(path.getFileName().toString());
        				}
            		});
        		}
        	} catch( Exception ex ) {
        	}
        });
        thread.setDaemon(true);
        thread.start();
    }
    /**
     * PropertyValueFactory looks up a property or getter by the given name, so each string must
     * match a MonsterData or ItemData member name exactly.
     */
    private void initTableView() {
    	monsterTable.setTableMenuButtonVisible(true);
    	col0.setCellValueFactory(new PropertyValueFactory<>("名前"));
    	col1.setCellValueFactory(new PropertyValueFactory<>("基本レベル"));
    	col2.setCellValueFactory(new PropertyValueFactory<>("最大レベル"));
    	col3.setCellValueFactory(new PropertyValueFactory<>("素質"));
    	col4.setCellValueFactory(new PropertyValueFactory<>("ランク"));
    	col5.setCellValueFactory(new PropertyValueFactory<>("タイプ"));
    	col6.setCellValueFactory(new PropertyValueFactory<>("HP"));
    	col7.setCellValueFactory(new PropertyValueFactory<>("ちから"));
    	col8.setCellValueFactory(new PropertyValueFactory<>("まもり"));
    	col9.setCellValueFactory(new PropertyValueFactory<>("経験値"));
    	col10.setCellValueFactory(new PropertyValueFactory<>("器"));
    	col11.setCellValueFactory(new PropertyValueFactory<>("印"));
    	col12.setCellValueFactory(new PropertyValueFactory<>("勧誘率"));
    	col13.setCellValueFactory(new PropertyValueFactory<>("出現率"));
    	col14.setCellValueFactory(new PropertyValueFactory<>("被ダメージ"));
    	col15.setCellValueFactory(new PropertyValueFactory<>("与ダメージ"));
    	// The listeners are attached before the saved visibility is applied, so restoring a value
    	// that differs from the FXML default also updates the matching Session flag saved on
    	// close.
    	col0.visibleProperty().addListener((ov, o, n) -> Session.visible_col0=n);
    	col1.visibleProperty().addListener((ov, o, n) -> Session.visible_col1=n);
    	col2.visibleProperty().addListener((ov, o, n) -> Session.visible_col2=n);
    	col3.visibleProperty().addListener((ov, o, n) -> Session.visible_col3=n);
    	col4.visibleProperty().addListener((ov, o, n) -> Session.visible_col4=n);
    	col5.visibleProperty().addListener((ov, o, n) -> Session.visible_col5=n);
    	col6.visibleProperty().addListener((ov, o, n) -> Session.visible_col6=n);
    	col7.visibleProperty().addListener((ov, o, n) -> Session.visible_col7=n);
    	col8.visibleProperty().addListener((ov, o, n) -> Session.visible_col8=n);
    	col9.visibleProperty().addListener((ov, o, n) -> Session.visible_col9=n);
    	col10.visibleProperty().addListener((ov, o, n) -> Session.visible_col10=n);
    	col11.visibleProperty().addListener((ov, o, n) -> Session.visible_col11=n);
    	col12.visibleProperty().addListener((ov, o, n) -> Session.visible_col12=n);
    	col13.visibleProperty().addListener((ov, o, n) -> Session.visible_col13=n);
    	col14.visibleProperty().addListener((ov, o, n) -> Session.visible_col14=n);
    	col15.visibleProperty().addListener((ov, o, n) -> Session.visible_col15=n);
    	col0.setVisible(Config.getInstance().visible_col0);
    	col1.setVisible(Config.getInstance().visible_col1);
    	col2.setVisible(Config.getInstance().visible_col2);
    	col3.setVisible(Config.getInstance().visible_col3);
    	col4.setVisible(Config.getInstance().visible_col4);
    	col5.setVisible(Config.getInstance().visible_col5);
    	col6.setVisible(Config.getInstance().visible_col6);
    	col7.setVisible(Config.getInstance().visible_col7);
    	col8.setVisible(Config.getInstance().visible_col8);
    	col9.setVisible(Config.getInstance().visible_col9);
    	col10.setVisible(Config.getInstance().visible_col10);
    	col11.setVisible(Config.getInstance().visible_col11);
    	col12.setVisible(Config.getInstance().visible_col12);
    	col13.setVisible(Config.getInstance().visible_col13);
    	col14.setVisible(Config.getInstance().visible_col14);
    	col15.setVisible(Config.getInstance().visible_col15);

    	itemTable.setTableMenuButtonVisible(true);
    	colI0.setCellValueFactory(new PropertyValueFactory<>("名前"));
    	colI1.setCellValueFactory(new PropertyValueFactory<>("床"));
    	colI2.setCellValueFactory(new PropertyValueFactory<>("店"));
    	colI3.setCellValueFactory(new PropertyValueFactory<>("変化"));
    	colI4.setCellValueFactory(new PropertyValueFactory<>("宝"));
    	// Colours the text of a row by comparing the monster's HP with the damage-dealt range: red
    	// when the minimum already reaches the HP, blue when only the maximum does.
    	monsterTable.setRowFactory(tv -> {
    		return new TableRow<MonsterData>() {
    			@Override
    			protected void updateItem(MonsterData item,boolean empty) {
					super.updateItem(item, empty);
					if(item!=null && !empty) {
						// Parses "min ～ max(kr)": for "12 ～ 18(36)" the spaces fall at 2 and 4 and
						// the bracket at 7, giving "12" and "18".
						int mizi =item.与ダメージ.get().indexOf(" ");
						int kugir=item.与ダメージ.get().indexOf(" ",mizi    +1);
						int kakko =item.与ダメージ.get().indexOf("(",kugir+1);
						if(mizi!=-1) {
							Integer minDamage=Utility.parseInt (item.与ダメージ.get().substring(0,mizi));
							Integer maxDamage=Utility.parseInt (item.与ダメージ.get().substring(kugir+1,kakko));
							if(minDamage!=null && item.HP.get()<=minDamage) {
								setStyle("-fx-text-background-color:red");
							} else if(maxDamage!=null && item.HP.get()<=maxDamage) {
								setStyle("-fx-text-background-color:blue");
							} else { setStyle(""); }
						}
					} else {
						// Rows are reused, so empty rows must clear any colour left from an
						// earlier item.
						setStyle("");
					}
    			}
    		};
    	});
    }
    /**
     * The first entry "すべて" is selected in both lists; since their listeners are registered
     * beforehand, this runs calc, which returns early while no dungeon is loaded.
     */
    private void initChoiceBoxItemList() {
    	choiceBoxItemTypeList.getItems().clear();
    	choiceBoxItemLocationList.getItems().clear();
    	choiceBoxItemTypeList.getItems().add("すべて");
    	choiceBoxItemTypeList.getItems().add("武器");
    	choiceBoxItemTypeList.getItems().add("盾");
    	choiceBoxItemTypeList.getItems().add("お守り");
    	choiceBoxItemTypeList.getItems().add("矢");
    	choiceBoxItemTypeList.getItems().add("食料");
    	choiceBoxItemTypeList.getItems().add("水薬");
    	choiceBoxItemTypeList.getItems().add("巻物");
    	choiceBoxItemTypeList.getItems().add("杖");
    	choiceBoxItemTypeList.getItems().add("ペン");
    	choiceBoxItemTypeList.getItems().add("魔法石");
    	choiceBoxItemTypeList.getItems().add("壺");
    	choiceBoxItemTypeList.getItems().add("心");
    	choiceBoxItemTypeList.getItems().add("魂");
    	choiceBoxItemTypeList.getItems().add("翼");
    	choiceBoxItemLocationList.getItems().add("すべて");
    	choiceBoxItemLocationList.getItems().add("床");
    	choiceBoxItemLocationList.getItems().add("店");
    	choiceBoxItemLocationList.getItems().add("変化");
    	choiceBoxItemLocationList.getItems().add("宝");
    	choiceBoxItemTypeList.setValue("すべて");
        choiceBoxItemLocationList.setValue("すべて");
    }
    /**
     * A null or missing directory returns without touching the list. DirectoryStream returns
     * entries in no specified order, so the first entry is selected and then replaced by the saved
     * dungeon when it is present; each setValue fires the dungeon listener.
     */
    private void initChoiceBoxDungeonList() {
    	if(Config.getInstance().path==null) { return; }
    	Path p = Paths.get(Config.getInstance().path);
    	if(!Files.exists(p)) { return; };
		choiceBoxDungeonList.getItems().clear();
		try( DirectoryStream<Path> stream = Files.newDirectoryStream(p);) {
			for( Path path : stream ) {
				// An entry named "expert" is never offered as a dungeon.
				if("expert".equals(path.getFileName().toString())) {
					continue;
				}
				choiceBoxDungeonList.getItems().add(path.getFileName().toString());
			}
			if(choiceBoxDungeonList.getItems().size()>0) {
    			choiceBoxDungeonList.setValue(choiceBoxDungeonList.getItems().get(0));
			}
        	if(choiceBoxDungeonList.getItems().contains(Config.getInstance().sDungeon)) {
        		choiceBoxDungeonList.setValue(Config.getInstance().sDungeon);
        	}
        } catch( Exception ex ) {
        }
    }
    /**
     * A new value factory is made each time, so listeners on the previous factory no longer apply.
     * The range is 0 to the dungeon's last floor minus 1, starting at 1.
     */
    private void initSpinnerFloor() {
    	int _max=99;
    	if(dungeon!=null) _max=dungeon.getLastFloor() -1;
    	spinnerFloor.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, _max,1,1));
    	spinnerFloor.getEditor().setPrefColumnCount((""+_max).length()+3);
    	// A floor change clears the bonus flag, whose own listener also runs resetData, and
    	// rebuilds the bonus spinner because its range may depend on the floor data.
    	spinnerFloor.getValueFactory().valueProperty().addListener((ov, o, n) -> {
    		if(checkBoxBonus.isSelected()) {
    			checkBoxBonus.setSelected(false);
    		}
    		initSpinnerBonusFloor();
    		resetData();
    	});
    }
    private void initSpinnerBonusFloor() {
    	int _max=1;
    	if(dungeon!=null) _max=dungeon.getBonusLastFloor();
    	// Keeps the range at least 1 to 1 even when the dungeon reports no bonus floors.
    	if(_max<=1) _max=1;
    	spinnerBonusFloor.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, _max,1,1));
    	spinnerBonusFloor.getEditor().setPrefColumnCount((""+_max).length()+3);
    	spinnerBonusFloor.getValueFactory().valueProperty().addListener((ov, o, n) -> resetData());
    }
    private void initSpinnerLv() {
    	int _max=99;
    	if(dungeon!=null) _max=dungeon.getLimitLv();
    	spinnerLv.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, _max,1,1));
    	spinnerLv.getEditor().setPrefColumnCount((""+_max).length()+2);
    	spinnerLv.getValueFactory().valueProperty().addListener((ov, o, n) -> calc());
    }
    /**
     * Attack and defense use a fixed 0 to 999 range whatever the dungeon.
     */
    private void initSpinnerAt() {
    	int _max=999;
    	spinnerAt.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, _max,0,1));
    	spinnerAt.getEditor().setPrefColumnCount((""+_max).length()+2);
    	spinnerAt.getValueFactory().valueProperty().addListener((ov, o, n) -> calc());
    }
    private void initSpinnerDf() {
    	int _max=999;
    	spinnerDf.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, _max,0,1));
    	spinnerDf.getEditor().setPrefColumnCount((""+_max).length()+2);
    	spinnerDf.getValueFactory().valueProperty().addListener((ov, o, n) -> calc());
    }
    private void initSpinnerMp() {
    	int _max=999;
    	if(dungeon!=null) _max=dungeon.getLimitMp();
    	spinnerMp.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, _max,0,1));
    	spinnerMp.getEditor().setPrefColumnCount((""+_max).length()+2);
    	spinnerMp.getValueFactory().valueProperty().addListener((ov, o, n) -> calc());
    }
    private void initSpinnerMonsterLv() {
    	int _max=999;
    	if(dungeon!=null) _max=dungeon.getLimitMonsterLv();
    	spinnerMonsterLv.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, _max,1,1));
    	spinnerMonsterLv.getEditor().setPrefColumnCount((""+_max).length()+2);
    	spinnerMonsterLv.getValueFactory().valueProperty().addListener((ov, o, n) -> calc());
    }
    
    
	/**
	 * Builds the two rows of mark boxes, then wires the tabs, spinners, tables and lists. The
	 * dungeon listener is registered before the directory is read, so the initial selection
	 * already loads a dungeon.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		String[] boxitems={"","空","吸","人","獣","退","水","隼","霊","機","猛","聖","海","強","炎","氷","電","雫","凍","紅","帝",""};
		for(int x=0;x<11;x++) {
			ChoiceBox<String> box=new ChoiceBox<>(FXCollections.observableArrayList(boxitems));
			// Every box starts on the empty entry, which calc skips when counting.
			box.getSelectionModel().selectFirst();
			inChoiceList.add(box);
			box.valueProperty().addListener((ov,o,n)->{
				// A null value, as during item changes, does not trigger a recalculation.
				if(n==null) return;
				calc();
			});
		}
		Button resetButton = new Button("リセット");
			// Resetting sets each box back to its first entry, which can run calc once per box
			// that changes.
			resetButton.setOnAction(e -> {
				for(int x=0;x<inChoiceList.size();x++) {
					inChoiceList.get(x).getSelectionModel().selectFirst();
				}
			});
		buki_in.getChildren().addAll(inChoiceList);
		buki_in.getChildren().add(resetButton);

		String[] boxitems2={"","強","ま","界",""};
		for(int x=0;x<11;x++) {
			ChoiceBox<String> box=new ChoiceBox<>(FXCollections.observableArrayList(boxitems2));
			box.getSelectionModel().selectFirst();
			inChoiceList2.add(box);
			box.valueProperty().addListener((ov,o,n)->{
				if(n==null) return;
				calc();
			});
		}
		Button resetButton2= new Button("リセット");
			resetButton2.setOnAction(e -> {
				for(int x=0;x<inChoiceList2.size();x++) {
					inChoiceList2.get(x).getSelectionModel().selectFirst();
				}
			});
		tate_in.getChildren().addAll(inChoiceList2);
		tate_in.getChildren().add(resetButton2);

		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
		// 環境設定タブの出入りでディレクトリ欄と設定を同期する
		tabPane.getSelectionModel().selectedItemProperty().addListener((ov, o, n) -> {
			if(n!=null && "環境設定".equals(n.getText())) {
				fieldDungeonDir.setText(Config.getInstance().path);
			}
			if("環境設定".equals(o.getText())) {
				String p=fieldDungeonDir.getText();
				if(p!=null && Files.exists(Paths.get(p))) {
					Config.getInstance().path=p;
				}
			}
		});

		initSpinners();

		initTableView();
		
		choiceBoxItemTypeList.valueProperty().addListener((ov, o, n) -> { if(n!=null) calc(); });
		choiceBoxItemLocationList.valueProperty().addListener((ov, o, n) -> { if(n!=null) calc(); });
		initChoiceBoxItemList();
		// A new selection is recorded in Session and loaded; unless noreset is ticked, the
		// spinners are rebuilt for the new dungeon's limits and the toggles and weapon marks are
		// reset, while the shield marks are kept.
		choiceBoxDungeonList.valueProperty().addListener((ov, o, sDungeon) -> {
			if(sDungeon==null) { return; }
			Session.selectedDungeon=sDungeon;
			dungeon=Dungeon.get(sDungeon);
			if(dungeon==null) { return; }
			
			// During the first load noreset still has its FXML state, because its saved value is
			// applied only at the end of initialize.
			if(!noreset.isSelected()) {
				initSpinnerFloor();
				initSpinnerBonusFloor();
				initSpinnerLv();
				initSpinnerAt();
				initSpinnerDf();
				initSpinnerMp();
				initSpinnerMonsterLv();
				inHosei.setSelected(true);
				ikari.setSelected(false);
				sutemi.setSelected(false);
				hebi.setSelected(false);
				kinoko.setSelected(false);
				nure.setSelected(false);
				nanka.setSelected(false);
				tainetu.setSelected(false);
				kiba.setSelected(false);
				for(int x=0;x<inChoiceList.size();x++) {
					inChoiceList.get(x).getSelectionModel().selectFirst();
				}
			}
			
			// The tables get the current floor's lists with no bonus floor, whatever the bonus and
			// all-floors flags.
			itemTable.setItems(dungeon.getAppearsItemDataList(spinnerFloor.getValueFactory().getValue(),-1,choiceBoxItemTypeList.getValue(),choiceBoxItemLocationList.getValue()));
			monsterTable.setItems(dungeon.getAppearsMonsterDataList(spinnerFloor.getValueFactory().getValue(),-1));
			// Clearing the bonus flag triggers its listener, which already calls resetData, so the
			// else branch avoids running it twice.
			if (checkBoxBonus.isSelected()) {
				checkBoxBonus.setSelected(false);
			} else {
				resetData();
			}
		});
		initChoiceBoxDungeonList();

		checkBoxBonus.selectedProperty().addListener((ov, o, n) -> {
			// The bonus floor spinner is shown only while the bonus flag is ticked.
			spinnerBonusFloor.setVisible(n);
			resetData();
		});
		checkAll.selectedProperty().addListener((ov, o, n) -> {
			resetData();
		});

		ikari.selectedProperty().addListener((ov, o, n) -> calc());
		sutemi.selectedProperty().addListener((ov, o, n) -> calc());
		nanka.selectedProperty().addListener((ov, o, n) -> calc());
		inHosei.selectedProperty().addListener((ov, o, n) -> calc());
		hebi.selectedProperty().addListener((ov, o, n) -> calc());
		kinoko.selectedProperty().addListener((ov, o, n) -> calc());
		nure.selectedProperty().addListener((ov, o, n) -> calc());
		tainetu.selectedProperty().addListener((ov, o, n) -> calc());
		kiba.selectedProperty().addListener((ov, o, n) -> calc());
		// noreset is written straight into Config, so it is saved on close without going through
		// Session.
		noreset.selectedProperty().addListener((ov, o, n) -> { Config.getInstance().noresetflag = n; });
		thisStage.widthProperty().addListener((ov, o, n) -> {
			if(status2==null) return;
			status2.setText((int)thisStage.getWidth()+"x"+(int)thisStage.getHeight());
		});
		thisStage.heightProperty().addListener((ov, o, n) -> {
			if(status2==null) return;
			status2.setText((int)thisStage.getWidth()+"x"+(int)thisStage.getHeight());
		});
		noreset.setSelected(Config.getInstance().noresetflag);
	}
	/**
	 * Asks NanakaIO for the current dungeon name through a one-element out array; a null instance
	 * or name leaves the selection unchanged, and a new name fires the dungeon listener.
	 */
	@FXML private void getDungeon(MouseEvent e) {
		NanakaIO nr=NanakaIO.getInstance();
        if(nr==null) { return; }
        String[] str=new String[1];
        nr.GetDungionName(str);
        if(str[0]==null) { return; }
        choiceBoxDungeonList.setValue(str[0]);
	}
	/**
	 * Takes up to 200 item strings from NanakaIO and continues only when GetItem returns 1. For
	 * each weapon entry, special weapons put their own mark into the first box; then each
	 * character between "[" and "]" that is a box option fills the next box, so "[強炎]" sets 強 then
	 * 炎.
	 */
	@FXML private void getBukiIn(MouseEvent e) {
		NanakaIO nr=NanakaIO.getInstance();
        if(nr==null) { return; }
        String[] str=new String[200];
        if(nr.GetItem(str)!=1) { return; }
        
        for(int x=0;x<str.length;x++) {
        	if(str[x]==null) { continue; }
        	// Only entries with a full-width "Ｅ" somewhere after the first "(" are used.
        	int idx=str[x].indexOf("(");
        	if(idx==-1) { continue; }
        	idx=str[x].indexOf("Ｅ",idx+1);
        	if(idx==-1) { continue; }
        	if(!isBuki(str[x])) { continue; }

        	// The box index restarts at 0 for each entry, and boxes past the ones filled keep
        	// their earlier selections.
        	int box=0;
        	if(str[x].startsWith("ツバメ返し"))			{ inChoiceList.get(box).setValue("空"); box++; }
        	if(str[x].startsWith("吸殺剣"))				{ inChoiceList.get(box).setValue("吸"); box++; }
        	if(str[x].startsWith("ドールブレイカー"))		{ inChoiceList.get(box).setValue("人"); box++; }
        	if(str[x].startsWith("ビーストハンター"))		{ inChoiceList.get(box).setValue("獣"); box++; }
        	if(str[x].startsWith("退魔の剣"))				{ inChoiceList.get(box).setValue("退"); box++; }
        	if(str[x].startsWith("トライデント"))			{ inChoiceList.get(box).setValue("水"); box++; }
        	if(str[x].startsWith("ハヤブサ落とし"))		{ inChoiceList.get(box).setValue("隼"); box++; }
        	if(str[x].startsWith("吸滅霊剣"))				{ inChoiceList.get(box).setValue("霊"); box++; }
        	if(str[x].startsWith("マシンデストロイヤー"))	{ inChoiceList.get(box).setValue("機"); box++; }
        	if(str[x].startsWith("ブルートスレイヤー"))	{ inChoiceList.get(box).setValue("猛"); box++; }
        	if(str[x].startsWith("破魔の聖剣"))			{ inChoiceList.get(box).setValue("聖"); box++; }
        	if(str[x].startsWith("ポセイドンの槍"))		{ inChoiceList.get(box).setValue("海"); box++; }
        	if(str[x].startsWith("アイスソード"))			{ inChoiceList.get(box).setValue("凍"); box++; }
        	
        	idx=str[x].indexOf("[");
        	if(idx==-1) { continue; }
        	str[x]=str[x].substring(idx+1);
        	idx=str[x].indexOf("]");
        	if(idx!=-1) { str[x]=str[x].substring(0,idx); }
        	for(int y=0;y<str[x].length();y++) {
        		String key=str[x].substring(y,y+1);
        		if(inChoiceList.get(box).getItems().contains(key)) {
                	inChoiceList.get(box).setValue(key);
                	box++;
        		}
        	}
        }
	}
	/**
	 * Same parsing as getBukiIn for shields and the second row of boxes, where only one shield
	 * name contributes its own mark before the bracketed ones.
	 */
	@FXML private void getTateIn(MouseEvent e) {
		NanakaIO nr=NanakaIO.getInstance();
        if(nr==null) { return; }
        String[] str=new String[200];
        if(nr.GetItem(str)!=1) { return; }
        
        for(int x=0;x<str.length;x++) {
        	if(str[x]==null) { continue; }
        	int idx=str[x].indexOf("(");
        	if(idx==-1) { continue; }
        	idx=str[x].indexOf("Ｅ",idx+1);
        	if(idx==-1) { continue; }
        	if(!isTate(str[x])) { continue; }

        	int box=0;
        	if(str[x].startsWith("結界の盾"))			{ inChoiceList2.get(box).setValue("界"); box++; }
        	
        	idx=str[x].indexOf("[");
        	if(idx==-1) { continue; }
        	str[x]=str[x].substring(idx+1);
        	idx=str[x].indexOf("]");
        	if(idx!=-1) { str[x]=str[x].substring(0,idx); }
        	for(int y=0;y<str[x].length();y++) {
        		String key=str[x].substring(y,y+1);
        		if(inChoiceList2.get(box).getItems().contains(key)) {
                	inChoiceList2.get(box).setValue(key);
                	box++;
        		}
        	}
        }
	}
	/**
	 * The name array is rebuilt on every call, so replacing entries through the dungeon's name map
	 * never carries over between calls or dungeons.
	 */
	private boolean isBuki(String s) {
		String[] infs={
			"木刀","手斧","日本刀","永遠の剣","精霊鋼の剣","まもりの剣","ツバメ返し"
			,"吸殺剣","ドールブレイカー","ビーストハンター","退魔の剣","トライデント","斬甲刀","蟷螂の斧","英雄の剣"
			,"鬼金棒","必中の剣","妖刀サンホウコウ","風神剣","純金の剣","マトック","付け焼きの刃","毒牙の槍","怪刀ゼンホウコウ","シルバーマトック","竜鱗の剣"
			,"ハヤブサ落とし","吸滅霊剣","マシンデストロイヤー","ブルートスレイヤー","破魔の聖剣","ポセイドンの槍","鬼神の金槌","アイスソード","紅蓮の槍","雷帝の斧"
			,"斬鉄剣","心のカマ","怪盗のナイフ","戦漢女の剣"
		};
		for(int x=0;x<infs.length;x++) {
			// Names are first replaced through the dungeon's item name map, so the prefix test
			// uses that dungeon's names.
			if(dungeon!=null && dungeon.getItemNameDataMap().containsKey(infs[x])) {
				infs[x]=dungeon.getItemNameDataMap().get(infs[x]);
			}
			// A prefix test, so any text after the name, such as the bracketed marks, does not
			// affect the match.
			if(s.startsWith(infs[x])) { return true; }
		}
		return false;
	}
	private boolean isTate(String s) {
		String[] infs={
			"木の盾","バックラー","鋼鉄の盾","永遠の盾","精霊鋼の盾","ちからの盾","毒消しの盾","踊り封じの盾","キープガーダー","見張りの盾"
			,"お祓いの盾","マジックシールド","バトルシールド","盗賊の盾","ヘヴィシールド","アースシールド","元気の盾","爆発よけの盾","純金の盾"
			,"結界の盾","活力の盾","呪縛の盾","災いの盾","竜鱗の盾","ステータスガード","イージスプロテクタ","ハラヘリの盾","罠よけの盾","ハラヘラヌの盾","戦漢女の盾"
		};
		for(int x=0;x<infs.length;x++) {
			if(dungeon!=null && dungeon.getItemNameDataMap().containsKey(infs[x])) {
				infs[x]=dungeon.getItemNameDataMap().get(infs[x]);
			}
			if(s.startsWith(infs[x])) { return true; }
		}
		return false;
	}

	/**
	 * Only fills the text field; Config changes when the list is updated or the settings tab is
	 * left.
	 */
	@FXML private void openDir(ActionEvent event) {
    	DirectoryChooser ffc = new DirectoryChooser();
    	ffc.setTitle("ダンジョンリスト ディレクトリ選択");
		File selDir = ffc.showDialog(thisStage);
		if(selDir!=null) {
			fieldDungeonDir.setText(selDir.getPath());
		}
	}

	/**
	 * A path that exists becomes the configured one and reloads the dungeon list; a missing one
	 * puts the configured path back in the field.
	 */
	@FXML private void updateChoiceBoxDungeonList(ActionEvent event) {
		String p=fieldDungeonDir.getText();
		if(p!=null) {
			if(Files.exists(Paths.get(p))) {
				Config.getInstance().path=p;
				initChoiceBoxDungeonList();
			}else{
				fieldDungeonDir.setText(Config.getInstance().path);
			}
		}
	}

	/**
	 * Prefilled with the number alone; input that is not an integer throws and is ignored, leaving
	 * the old amount. The " G" suffix is restored for calc to strip.
	 */
	@FXML private void setGold(ActionEvent event) {
		TextInputDialog dialog = new TextInputDialog(buttonGold.getText().replace(" G", ""));
		dialog.initOwner(thisStage);
		dialog.setTitle("金額の入力");
		dialog.setHeaderText("所持金を入力してください");
		dialog.showAndWait().ifPresent(text -> {
			try {
				int value=Integer.parseInt(text);
				buttonGold.setText(value+" G");
				calc();
			}catch(Exception e) {}
		});
	}

	@FXML private void setTurn(ActionEvent event) {
		String iTurn=buttonTurn.getText();
		TextInputDialog dialog = new TextInputDialog(iTurn);
		dialog.initOwner(thisStage);
		dialog.setTitle("ターン数の入力");
		dialog.setHeaderText("現在の経過ターン数を入力してください");
		dialog.showAndWait().ifPresent(text -> {
			try {
				int value=Integer.parseInt(text);
				buttonTurn.setText(value+"");
				calc();
			}catch(Exception e) {}
		});
	}

	@FXML private void setTotalTurn(ActionEvent event) {
		String iTotalTurn=buttonTotalTurn.getText();
		TextInputDialog dialog = new TextInputDialog(iTotalTurn);
		dialog.initOwner(thisStage);
		dialog.setTitle("ターン数の入力");
		dialog.setHeaderText("総経過ターン数を入力してください");
		dialog.showAndWait().ifPresent(text -> {
			try {
				int value=Integer.parseInt(text);
				buttonTotalTurn.setText(value+"");
				calc();
			}catch(Exception e) {}
		});
	}

	/**
	 * Expects "WxH" with a lowercase x, e.g. "800x600"; a missing part or non-number throws and
	 * the size is left as it was.
	 */
	@FXML private void setSize() {
		TextInputDialog dialog = new TextInputDialog(status2.getText());
		dialog.initOwner(thisStage);
		dialog.setTitle("サイズの入力");
		dialog.setHeaderText("変更するサイズを入力してください\r\n(ex. 123x456)");
		dialog.showAndWait().ifPresent(text -> {
			try {
				String[] wh=text.split("x");
				int w=Integer.parseInt(wh[0]);
				int h=Integer.parseInt(wh[1]);
				thisStage.setWidth(w);
				thisStage.setHeight(h);
			}catch(Exception e) {}
		});
	}
	
	
	/**
	 * Only an exact match with VERSION counts as up to date; any other result leads to the
	 * download prompt showing that result.
	 */
	@FXML private void checkUpdate(ActionEvent event) {
		String latest=Update.check("http://updates.example/worklist.txt","NanakaMonster");
		if(VERSION.equals(latest)) {
			Alert alert=new Alert(Alert.AlertType.NONE,"",ButtonType.OK);
			alert.initOwner(thisStage);
			alert.setTitle("更新の確認");
			alert.getDialogPane().setHeaderText("最新バージョン："+VERSION);
			alert.getDialogPane().setContentText("お使いのバージョンは最新です");
			alert.showAndWait();
			return;
		}
		
		Alert alert=new Alert(Alert.AlertType.NONE,"",ButtonType.YES,ButtonType.NO);
		alert.initOwner(thisStage);
		alert.setTitle("更新の確認");
		alert.getDialogPane().setHeaderText("最新バージョン："+latest);
		alert.getDialogPane().setContentText("ダウンロードしますか？\r\n（ブラウザが開いてダウンロードが開始されます。）");
		Optional<ButtonType> oVal=alert.showAndWait();
		if(oVal.isPresent()) {
			ButtonType val=oVal.get();
			if(val==ButtonType.YES) {
				// On Yes, opens the download address through the Windows shell's URL handler,
				// waits up to 20 seconds for that process, destroys it on timeout, and ignores any
				// failure.
				ProcessBuilder pb=new ProcessBuilder("cmd","/c","rundll32","url.dll,FileProtocolHandler"
						,"https://updates.example/works/NanakaMonster.zip");
				try {
					Process p=pb.start();
					if(p.waitFor(20, TimeUnit.SECONDS)) {
						System.out.println("正常終了 "+p.exitValue());
					}else{
						System.out.println("タイムアウト");
						p.destroy();
					}
				}catch(Exception e) {}
			}
		}
	}
}
