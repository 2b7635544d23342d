package z.playw.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.playw.j2me.graphics.Animation;
import z.playw.j2me.util.MusicPlayer;
import z.playw.j2me.util.ResourceLoader;

public final class Level {

    static Enemy boss = null;

    static GameCanvas game;

	int levelNumber;//关卡号
	public static boolean isLoaded = false;

	// 时间（帧级）
	public static long timer;

	int mapIndex;//地图索引
	public static TileMap map;//地图

	public static int prevCameraX;
	public static int cameraX;
	public static int cameraY;
	// 视区宽高
	public static int viewWidth;
	public static int viewHeight;
	// 相机可移动范围
	public static int minX;
	public static int minY;
	public static int mapWidth;
	public static int mapHeight;
	boolean[] flagTable = new boolean[]{false, true};//位标志 → boolean

	public static TileMap getMap() {
		return map;
	}

	public static long getTime() {
		return timer;
	}

	static long fullHealthSince = -1;
	static int hudOffset = 0;
	private static int getPaletteColor(int colorIndex, long time) {
		// 调色板动画：主→浅→更浅，循环
		int step = (int)((time / 100L) % 3L);

		if (altPalette) {
			return colorPalettes[step][colorIndex];
		} else {
			return colorPalettes[0][colorIndex];
		}
	}

	private void drawLevelHud(javax.microedition.lcdui.Graphics g,int posX,int posY){

    	//画等级
        GameCanvas.font.drawText(g, "等级" + (Player.level + 1), 50 + posX, 66 + posY, 0);
    	//画血条
        int barWidth = (Player.health * 83);
        g.setColor(getPaletteColor(0, timer));
        g.fillRect(51 + posX, 38 + posY, barWidth / Player.maxHealth, 1);
        g.setColor(getPaletteColor(1, timer));
        g.fillRect(51 + posX, 39 + posY, barWidth / Player.maxHealth, 1);
        g.setColor(getPaletteColor(2, timer));
        g.fillRect(51 + posX, 40 + posY, barWidth / Player.maxHealth, 1);
    	//画经验条
        barWidth = (Player.experience * 83) / Player.getExpToNextLevel();
        g.setColor(0x0060ff);
        g.fillRect(51 + posX, 38 + posY + 8, barWidth, 1);
        g.setColor(0x24b4ff);
        g.fillRect(51 + posX, 39 + posY + 8, barWidth, 1);
        g.setColor(0x004a71);
        g.fillRect(51 + posX, 40 + posY + 8, barWidth, 1);
	}

	public static final int[][] colorPalettes = new int[][]{
			// 主色
			{0xB40303, 0xFF1818, 0x6C0000},

			// 稍浅一级
			{0xFF3333, 0xFF3333, 0x9E3232},

			// 更浅一级
			{0xFFBABA, 0xFFBABA, 0xFFBABA}
	};
	public static void setHudFrame(int frame) {
    	hudFrameIndex = frame;
    	hudBarSprite.reset();
	}

	private void collectItems() {

	    if (items == null) return;

		for (int i = 0; i < items.size(); i++) {
	        Game item = (Game) items.elementAt(i);
	        if (item == null) continue;

	        if (TrigUtil.intersects(item.getBox(PICK_RECT, timer), Game.getPlayer().getBox(COLLISION_RECT, timer))) {
	            triggerZone(i);
			}
		}
	}

	private void triggerZone(int index) {

	    if (zones[index].tracks[0].actorId != -1) {

			zones[index].tracks[0].actorId = -1;

			activeZone = index;

			savedCameraX = cameraX;
			savedCameraY = cameraY;

			clearKeys();
		}
	}

	public final void activateItem(Game player) {

	    if (items == null || player == null) return;

	    for (int i = 0; i < items.size(); i++) {
	        if (player.equals(items.elementAt(i))) {
	            triggerZone(i);
			}
		}
	}


	/**
	 * 更新帧逻辑
	 *
	 * @return 事件区域播放中返回 0，否则返回 -1
	 */
	public final int update() {


		GameCanvas.initialized = false;
		timer += 80;

		if (Game.getPlayer().isLevelingUp() ){
			Game.getPlayer().updateFrame(timer, enemies);
			return -1;
		}



		hidePlayer = false;

		if (activeZone != -1) {

			if (transition == null) {
				transition = new Transition(zones[activeZone], levelNumber, game);
			}

			if (!transition.update(timer)) {

				cameraX = savedCameraX;
				cameraY = savedCameraY;

				activeZone = -1;
				transition = null;

				clearKeys();

				if (levelNumber == 8){
					GameCanvas.level = -1;
					Mid.instance.endTrailer();
					return 0;
				}

				updateCameraBounds();
				map.updateVisibleRegion(cameraX, cameraY, true);
			}

			clearKeys();
			return 0;
		}

    	// 地图区域更新在 updateCameraBounds 中处理

    	collectItems();

		for (int i = 0; i < enemies.size(); i++) {
			Monster c = (Monster) enemies.elementAt(i);
			if( c.type != 0x1f&&c.type != 0x12  ){
				c.updateAnimation(timer);
				c.updateTimers(timer);
				if (!c.visible || c.removed) {
					continue;
				}
			}else if (!c.visible || c.removed) {
				continue;
			}
			c.tick(timer);

		}

		for (int i = 0; i < effects.size(); i++) {
			Bullet b = (Bullet) effects.elementAt(i);
			if (!b.removed) {
				b.tick(timer);
			} else {
				effects.removeElementAt(i);
				i--;
			}
		}

		for (int i = 0; i < props.size(); i++) {
			SpriteActor actor = (SpriteActor) props.elementAt(i);
			actor.updateAnimation(timer);
			actor.updateTimers(timer);
			if (actor.removed || !actor.visible) {
				continue;
			}
			actor.tick(timer);
		}
		for (int i = 0; i < hazards.size(); i++) {
			SpriteActor hitbox = (SpriteActor) hazards.elementAt(i);
			hitbox.markVisible(timer);
			hitbox.clearVisible(timer);
			if (hitbox.removed || !hitbox.visible) {
				continue;
			}
			hitbox.tick(timer);
		}
		
		// 更新玩家
		if (player != null && !player.removed) {
			if (Player.mode == 0||Player.mode == 2) {
				player.updateFrame(timer, enemies);
			}
		}
		if (deer != null && !deer.removed) {

			if (Player.mode == 1) {
				deer.updateFrame(timer, enemies);
			}
		}

		// 更新相机
    	updateCameraBounds();

		Player.advanceTime(80);

		// 检查关卡结束
		checkLevelEnd();

		return -1;
	}

	private void checkLevelEnd() {


		if (Game.getPlayer().removed) {
			if (Mid.musicOn){
				MusicPlayer.getInstance().stop();
			}
			GameCanvas.messageStart = GameCanvas.gameTime;
			GameCanvas.messageDuration = 3000;
			GameCanvas.setScreen((byte) 5);
			return;
		}
		if (isFinished) {

			GameCanvas.saveData();

			if (levelNumber == 3) {
				GameCanvas.markCard(1, 4);
				Player.stageCardCount++;
				GameCanvas.markCard(1, 5);
				Player.stageCardCount = Player.stageCardCount + 1;
				GameCanvas.pickedCardSet = 5;
				Player.stageCardSet = 1;
			}

			if (Mid.musicOn){
				MusicPlayer.getInstance().stop();
			}
			GameCanvas.setScreen((byte) 6);

		}

	}

	public static void onLevelStart(long time) {

		if (cameraMode != 2) {
			GameCanvas.restartMusic(GameCanvas.bgmTrack, 0);
			GameCanvas.lastInputTime = System.currentTimeMillis();
		}

	    Game.getPlayer().respawn(time);

    }

	/** 加载的所有主要资源（精灵、玩家、地图等） */
	public final void initLevel() {


		game.requestRedraw();

		loadSprites();
		game.requestRedraw();

		loadEffectSprites();
		game.requestRedraw();

		loadMusic();
		game.requestRedraw();

		loadLevel(levelNumber);
		game.requestRedraw();

	}

	/** 加载关卡背景音乐 */
	private void loadMusic() {

		MusicPlayer.getInstance().stop();

		MusicPlayer.getInstance().close();

		MusicPlayer.getInstance();
		GameCanvas.bgmTrack = MusicPlayer.getInstance().loadTrack(musicTracks[levelNumber]);

		ResourceLoader.getInstance();

	}
	private static void linkTargets() {

		// monsters target other monsters
		for (int i = 0; i < enemies.size(); i++) {
			Monster actor = (Monster) enemies.elementAt(i);
			for (int j = 0; j < enemies.size(); j++) {
				if (i == j) continue;
				Monster other = (Monster) enemies.elementAt(j);
				if (other.getId() == actor.targetId) {
					actor.linked = other;
					break;
				}
			}
		}

		// props linking
		for (int i = 0; i < props.size(); i++) {
			SpriteActor actor = (SpriteActor) props.elementAt(i);
			if (actor.type == 0x17 || actor.type == 0x07 || actor.type == 0x19
				|| actor.type == 0x1a || actor.type == 0x24) {
				if (actor.targetId != -1 && actor.getId() != actor.targetId) {
					actor.linked = findActorById(actor.targetId);
					if (actor.type == 0x19 || actor.type == 0x1a) {
						actor.linked.linked = actor;
					}
				}
			}
		}
	}
	private static void loadSprites(){

		hudFrame = new AnimationPlayer(new Animation(ResourceLoader.getInstance().loadBytes("miluUI02.ajo"),0,true));
		hudBarSprite = new AnimationPlayer(new Animation(ResourceLoader.getInstance().loadBytes("miluUI03.zif"),0,true));
		panelSprite = new AnimationPlayer(new Animation(ResourceLoader.getInstance().loadBytes("newUI.zif"),0,true));
		boxSprite = new AnimationPlayer(new Animation(ResourceLoader.getInstance().loadBytes("box1.ajo"),0,true));
		itemSprite = new AnimationPlayer(new Animation(ResourceLoader.getInstance().loadBytes("item.ajo"),0,true));
		buttonSprite = new AnimationPlayer(new Animation(ResourceLoader.getInstance().loadBytes("button.ajo"),0,true));
		buttonHighlight = new AnimationPlayer(buttonSprite.animation);
	}

	private void loadLevel(int level) {

		try {

			enemies = new Vector();//怪物
			props = new Vector();//道具
			hazards = new Vector();
			effects = new Vector();//特效
			items = new Vector();//掉落物品

			String fileName = "LEVEL_" + level + ".scene";

			byte[] data = ResourceLoader.getInstance().loadBytes(fileName);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    	
    		// 读取地图
			game.requestRedraw();
			in.readInt();
			mapIndex = in.readByte();
			map = new TileMap(mapIndex);
    		
			game.requestRedraw();
			short spriteCount = in.readShort();
    		
			weaponSprites = new Animation[1];
			weaponSprites[0] = new Animation(ResourceLoader.getInstance().loadBytes("weapon.ajo"),0,true);

			// 加载图片
			ResourceLoader.getInstance();
			hunImage =   ResourceLoader.loadImage("hun.png");

			Animation bloodAnimation = new Animation(ResourceLoader.getInstance().loadBytes("blood.ajo"),0,true);
			
			game.requestRedraw();
			Animation numberAnimation = new Animation(ResourceLoader.getInstance().loadBytes("number.ajo"),0,true);
			Animation effectAnimation = new Animation(ResourceLoader.getInstance().loadBytes("effect.zif"),0,true);

			game.requestRedraw();

			Animation[] spriteCache = new Animation[spriteNames.length];
			spriteTable = new AnimationPlayer[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				in.skipBytes(1);
				short classId = in.readShort();

				if (spriteCache[classId] == null) {
					String spriteName = spriteNames[classId];
					if( spriteName.equals("button") ){
						spriteCache[classId] = buttonSprite.animation;
					}else  {
						for (int j = 0; j < spriteNames.length; j++) {
							if (spriteCache[j] != null) {
								String cachedName = spriteNames[j];
								if (cachedName.equals(spriteName)) {
									spriteCache[classId] = spriteCache[j];
								}
							}
						}
						if (spriteCache[classId] == null && !spriteName.equals("TrailerCamera")) {
							if ( spriteName.equals("enemy01") || spriteName.equals("miludeer")) {
								spriteCache[classId] = new Animation(ResourceLoader.getInstance().loadBytes(spriteName + ".zif"),0,true);
							}else{
								spriteCache[classId] = new Animation(ResourceLoader.getInstance().loadBytes(spriteName + ".ajo"),0,true);
							}
						}
					}
				}

				spriteTable[i] = new AnimationPlayer(spriteCache[classId]);

				switch (classId) {
					case 0: { // TrailerCamera
						Game actor = new Game(classId);
		    			actor.setIndex(i);
		    			actor.load(in);
						if(actor.params[1] > 0&&GameCanvas.canUseCard((actor.params[1] / 10) - 1, (actor.params[1] % 10) - 1)){
			    			items.addElement(null);
						}else{
							items.addElement(actor);
						}

						actor.params=null;
						break;
					}
					case 1: { // hero
						AnimationPlayer numbers = new AnimationPlayer(numberAnimation);
        				
    					AnimationPlayer fx1 = new AnimationPlayer(effectAnimation);
    					AnimationPlayer fx2 = new AnimationPlayer(effectAnimation);

						player = new Player(classId);
						player.setIndex(i);
						player.load(in);
						player.setSprites(numbers, fx1, fx2);

						player.init(0,timer, spriteTable[i]);
						
						if(player.params[0] > 0){
							hudFrameIndex = 1;
							Player.mode = Player.targetMode = 1;
						}else{
							hudFrameIndex = 0;
							Player.mode = Player.targetMode = 0;
						}

						player.params=null;
						break;
					}
					case 9: { // tile1actor
       					SpriteActor actor = new SpriteActor(classId,game);
		    			actor.setIndex(i);
						actor.load(in);
						actor.init(level,timer, spriteTable[i]);
						if(actor.params[1] >= 0) {
							hazards.addElement(actor);
						} else {
							props.addElement(actor);
						}

						actor.params=null;
						break;
					}
					case 6: // enemy3
					case 7: // box
					case 8: // obstacle
					case 10: // grass
					case 11: // tile2actor
					case 12: // tile3actor
					case 13: // fire
					case 14: // tile1_actor_ai
					case 15: // checkpoint
					case 16: // trailer
					case 17: // npc
					case 19: // box1
					case 21: // trap1
					case 22: // trap3
					case 23: // nail
					case 24: // rock1
					case 25: // gear1
					case 26: // gear1
					case 27: // nail
					case 28: // rock
					case 29: // scorpion
					case 0x20: // button
					case 0x21: // bubble
					case 0x22: // bubble2
					case 0x23: // fire
					case 0x24: // box
					{
	    				if (classId == 0x23) {
		    				effectSprite = spriteTable[i].animation;
		    			}

	    				SpriteActor actor = new SpriteActor(classId,game);
		    			actor.setIndex(i);
	    				actor.load(in);
	    				actor.init(level,timer, spriteTable[i]);
	    				if( actor.type == 0x13 && GameCanvas.canUseCard((actor.cellCode / 10) - 1, (actor.cellCode % 10) - 1)){
							actor.params=null;
		    				break;
		    			}
						if(classId != 0x0d&&classId != 0x0b){
							props.addElement(actor);
						}else if(actor.params[1] >= 0){
							hazards.addElement(actor);
						}else{
							props.addElement(actor);
						}

						actor.params=null;
						break;
					}
					case 2: // enemy01
					case 3: // enemy2
					case 4: // wolf
					case 5: // eagle
					case 18: // boss3
					case 0x1f: // boss1
					{
						AnimationPlayer blood = new AnimationPlayer(bloodAnimation);
						AnimationPlayer numbers = new AnimationPlayer(numberAnimation);

						Monster monster = null;
						if (classId == 2||classId == 3||classId == 5||classId == 4) {
							monster = new Monster(classId);
						} else if(classId == 0x12) {
							boss = new Enemy(classId);
							monster = boss;
						}else if(classId == 0x1f) {
							monster = new RunnerState(classId);
							cameraMode = 1;
						}
						
						monster.setIndex(i);
	    				monster.load(in);
						monster.init(level,timer, spriteTable[i]);
						monster.setSprites(blood, numbers);

						enemies.addElement(monster);

						monster.params=null;
						break;
					}
					case 20: { // girl
						AnimationPlayer numbers = new AnimationPlayer(numberAnimation); 

    					AnimationPlayer fx1 = new AnimationPlayer(effectAnimation);
    					AnimationPlayer fx2 = new AnimationPlayer(effectAnimation);

						player = new Player(classId);
						player.setIndex(i);
						player.load(in);
						player.setSprites(numbers, fx1, fx2);

						player.init(0,timer, spriteTable[i]);
						player.params=null;

						Player.mode = 2;
						hudFrameIndex = 1;

						offscreenImage = Image.createImage(240, 320);
						offscreenGraphics = offscreenImage.getGraphics();
						useOffscreen = true;

						break;
					}
					case 30: { // miludeer
						AnimationPlayer numbers = new AnimationPlayer(numberAnimation);
        				
    					AnimationPlayer fx1 = new AnimationPlayer(effectAnimation);
    					AnimationPlayer fx2 = new AnimationPlayer(effectAnimation);

						deer = new Player(classId);
						deer.setIndex(i);
						deer.load(in);
						deer.setSprites(numbers, fx1, fx2);

						deer.init(0, timer, spriteTable[i]);

						deer.params=null;

						break;
					}
					default: {
						System.out.println("unknown class id:"+classId);
			    		Game actor = new Game();
			    		actor.load(in);
			    		break;
			    	}
				}
				if (i % 10 == 0) game.requestRedraw();
			}
			if(Player.energy <= 0) {
				Player.energy = 500000;
				Player.maxEnergy = Player.energy;
			}
			linkTargets();
			if (boss != null) {
				for (int i = 0; i < props.size(); i++) {
					SpriteActor actor = (SpriteActor) props.elementAt(i);
					if (actor.type == 0x1c && actor.locked) {
						if (actor.getFacing() > 0) {
							boss.leftHand = actor;
							boss.leftX = actor.getX();
							boss.leftY = actor.getY();
						} else {
							boss.rightHand = actor;
							boss.rightX = actor.getX();
							boss.rightY = actor.getY();
						}
						props.removeElementAt(i);
						i--;
					}
				}
			}
			game.requestRedraw();

			// 加载地图事件
			loadZones(in);
			game.requestRedraw();

			in.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		timer = 0;

		cameraX = Game.getPlayer().getX() - 120;
		cameraY = Game.getPlayer().getY() - 160;

		viewWidth = 240;
		viewHeight = 320;
		
		minX = 0;
		minY = 0;
		
		mapWidth = map.pixelWidth;
		mapHeight = map.pixelHeight;

		if (cameraY + viewHeight > mapHeight) {
			cameraY = mapHeight - 320;
		}

		updateCameraBounds();
		
		//更新地图显示区域
		map.updateVisibleRegion(cameraX,cameraY,true);
	}

	public Level(int number,GameCanvas gcanvas) {
		
		game = gcanvas;
        levelNumber = number;
        isFinished = false;
		cameraMode = 0;
		useOffscreen = false;
		flashUntil = 0;
		shakeUntil = 0;
		fullHealthSince = -1;
        hudOffset = -23;
		altPalette = false;
		activeZone = -1;
		Animation.frameTick = 0;
		
		timer = 0;
	}

    public final void dispose() {
    
    	map = null;
    	game = null;

    	zones = null;
    	transition = null;

    	items = null;
    	player = null;
    	boss = null;
    	deer = null;
    	enemies = null;
    	props = null;
    	hazards = null;
    	items = null;
    	effects = null;

    	weaponSprites = null;
    	hunImage = null;

		hudFrame = null;
		hudBarSprite = null;
		panelSprite = null;
		itemSprite = null;
		boxSprite = null;

		offscreenImage = null;
		offscreenGraphics = null;

		buttonSprite = null;
        pendingTouch = -1;
        buttonHighlight = null;

        bloodSprite = null;

        characterSprite = null;

		effectSprite = null;


		MusicPlayer.getInstance().stop();


		MusicPlayer.getInstance().close();

		spriteTable = null;

		transition = null;
    
    }
	static AnimationPlayer[] spriteTable;

	public static final String [] musicTracks = {
			"onfire.mid",
			"forest.mid",
			"sea.mid",

			"boss.mid",
			"sand.mid",
			"onfire.mid",
			"forest.mid",
			"boss.mid",
			"sand.mid"
	};
	public static final String [] spriteNames = {
		"TrailerCamera",
		"hero",
		"enemy01",
		"enemy2",
		"wolf",
		"eagle",
		"enemy3",
		"box",
		"obstacle",
		"tile1actor",
		"grass",
		"tile2actor",
		"tile3actor",
		"fire",
		"tile1_actor_ai",
		"checkpoint",
		"trailer",
		"npc",
		"boss3",
		"box1",
		"girl",
		"trap1",
		"trap3",
		"nail",
		"rock1",
		"gear1",
		"gear1",
		"nail",
		"rock",
		"scorpion",
		"miludeer",
		"boss1",
		"button",
		"bubble",
		"bubble2",
		"fire",
		"box"
	};
	public static final int [] musicLengths = new int[]{
			24000,
			24000,
			18000,
			19000,
			20000,
			24000,
			24000,
			19000,
			20000
	};

	// Items.
	public static Vector items;
    static Player player;
	static Player deer;
	public static Vector enemies;
	public static Vector props;
	public static Vector hazards;
	public static Vector effects;

	public static Animation [] weaponSprites;
	public static Image hunImage;
	static Animation effectSprite;

	static AnimationPlayer hudFrame = null;
	static AnimationPlayer hudBarSprite = null;
	static AnimationPlayer itemSprite = null;
	static AnimationPlayer boxSprite = null;
	static AnimationPlayer panelSprite = null;
	public static boolean mirrorPanel = false;
	public static final int[] bossBarColors;
	static{
		bossBarColors = new int[4];
		bossBarColors[0] = 0x000000;//black
		bossBarColors[1] = 0xff0000;//red
		bossBarColors[2] = 0x00ff00;//green
		bossBarColors[3] = 0x0000ff;//blue
	}

	static {
		int[][] altColors = {{7102720, 11840003, 16187136}, {10852429, 13351759, 16773197}, {16774804, 16774804, 16774804}};
		new Random();
	}

	public static final int COLLISION_RECT   = 0;
	public static final int PICK_RECT  = 2;

	public static int hudFrameIndex = 0;

	public static AnimationPlayer buttonSprite = null;
	public static AnimationPlayer buttonHighlight = null;
	public static int pendingTouch = -1;
	public static final int TOUCH_LEFT  = 1;
	public static final int TOUCH_RIGHT = 2;

	public static Animation characterSprite;
	public static Animation lvlupSprite;

	static int focusX = 120;
	static int focusY = 160;
	public static int maxCameraSpeed = 40;
	public static int cameraMode = 0; // 0=跟随, 1=自动横向卷动, 2=垂直卷动
	public static boolean isFinished;//关卡是否完成
	public static int scrollPosition;
	public static int scrollSpeed;
	public static int activeZone;
	public static int savedCameraX;
	public static int savedCameraY;
	public static boolean hidePlayer = false;
	public static boolean cameraLocked = false;

	Config[] zones;
	public static Transition transition;
	
	Image offscreenImage;
	Graphics offscreenGraphics;
    public static boolean useOffscreen;
    public boolean blinkOn = false;

	public static Animation bloodSprite;
	public static long flashUntil;
	public static boolean altPalette = false;

	public static void clearKeys(){

		pressedKey = -1;
		keyMask=0;

	}

	public static void pressKey(char key){
		switch (key) {
			case '\u0000':
			case '\u0002':
			case '5':
				pressedKey = 512;
				keyMask |= 512;
				break;
			case '\u0001':
				pressedKey = 16384;
				keyMask |= 16384;
				break;
			case '\u0003':
			case '4':
				pressedKey = 256;
				keyMask |= 256;
				break;
			case '\u0004':
			case '6':
				pressedKey = 1024;
				keyMask |= 1024;
				break;
			case '\u0005':
			case '2':
				pressedKey = 64;
				keyMask |= 64;
				break;
			case '\u0006':
			case '8':
				pressedKey = 4096;
				keyMask |= 4096;
				break;
			case '#':
				pressedKey = 0x8000;
				keyMask |= 0x8000;
				break;
			case '*':
				pressedKey = 0x10000;
				keyMask |= 0x10000;
				break;
			case '0':
				pressedKey = 16;
				keyMask |= 16;
				break;
			case '1':
				pressedKey = 32;
				keyMask |= 32;
				break;
			case '3':
				pressedKey = 128;
				keyMask |= 128;
				break;
			case '7':
				pressedKey = 2048;
				keyMask |= 2048;
				break;
			case '9':
				pressedKey = 8192;
				keyMask |= 8192;
				break;
		}
	}

	public static void releaseKey(char key){
		switch (key) {
			case '\u0000':
			case '\u0002':
			case '5':
				keyMask &= -513;
				break;
			case '\u0001':
				keyMask &= -16385;
				break;
			case '\u0003':
			case '4':
				keyMask &= -257;
				break;
			case '\u0004':
			case '6':
				keyMask &= -1025;
				break;
			case '\u0005':
			case '2':
				keyMask &= -65;
				break;
			case '\u0006':
			case '8':
				keyMask &= -4097;
				break;
			case '#':
				keyMask &= -32769;
				break;
			case '*':
				keyMask &= -65537;
				break;
			case '0':
				keyMask &= -17;
				break;
			case '1':
				keyMask &= -33;
				break;
			case '3':
				keyMask &= -129;
				break;
			case '7':
				keyMask &= -2049;
				break;
			case '9':
				keyMask &= -8193;
				break;
		}
		if (keyMask != 0) {
			if ((keyMask & 256) != 0) {
				pressedKey = 256;
				return;
			}
			if ((keyMask & 1024) != 0) {
				pressedKey = 1024;
				return;
			}
			if ((keyMask & 64) != 0) {
				pressedKey = 64;
				return;
			}
			if ((keyMask & 4096) != 0) {
				pressedKey = 4096;
				return;
			}
			if ((keyMask & 512) != 0) {
				pressedKey = 512;
				return;
			}
			if ((keyMask & 16) != 0) {
				pressedKey = 16;
				return;
			}
			return;
		}
		pressedKey = -1;
	}

	public static int keyMask = 0;
	public static int pressedKey = -1;

	public static int titleScroll = 10;

	private static void loadEffectSprites(){
		bloodSprite = new Animation(ResourceLoader.getInstance().loadBytes("blood1.zif"),0x00FF0000);
		characterSprite = new Animation(ResourceLoader.getInstance().loadBytes("character.ajo"),0,true);

		lvlupSprite = new Animation(ResourceLoader.getInstance().loadBytes("lvlup.zif"),0,false);
	}

	public static void drawStatsScreen(Graphics g) {

		g.setClip(0, 0, 240, 320);
		GameCanvas.hudScene.drawFrame(g, 8, System.currentTimeMillis(), 120, 160, 0,true);

		String[] labels = new String[]{
				GameCanvas.texts[35],
				GameCanvas.texts[43],
				GameCanvas.texts[36] + " " + (Player.baseAttack + Player.attackBonus),
				GameCanvas.texts[37] + " " + Player.defense + "%",
				GameCanvas.texts[38] + " " + (Player.critChance + Player.critBonus) + "%"
		};

		int panelY = (11 + (320 - GameCanvas.hudScene.getFrameHeight(8, System.currentTimeMillis(), true))) >> 1;
		int barY = panelY + 3;

		GameCanvas.hudScene.drawFrame(g, 3, System.currentTimeMillis(), 160,
				panelY + 12, 0,true);
		GameCanvas.hudScene.drawFrame(g, 3, System.currentTimeMillis(), 160,
				panelY + 12 + 30, 0,true);

		hudFrame.drawFrame(g, 0, System.currentTimeMillis(), 72, panelY + 84, 0,true);
		GameCanvas.font.drawText(g, "等级" + (Player.level + 1), 65, panelY + 74, 16);
		
		int barWidth = (Player.health * 47);
        g.setColor(0xb40303);
        g.fillRect(137, barY + 1, barWidth / Player.maxHealth, 1);
        g.setColor(0xff0000);
        g.fillRect(137, barY + 2, barWidth / Player.maxHealth, 2);
        g.setColor(0xb40303);
        g.fillRect(137, barY + 4, barWidth / Player.maxHealth, 1);
        g.setColor(0x6c0000);
        g.fillRect(137, barY + 5, barWidth / Player.maxHealth, 1);

        barWidth = (Player.experience * 47) /Player.getExpToNextLevel();
        g.setColor(0x0060ff);
        g.fillRect(137, barY + 6 + 30 - 5, barWidth, 1);
        g.setColor(0x24b4ff);
        g.fillRect(137, barY + 6 + 30 - 4, barWidth, 2);
        g.setColor(0x0060ff);
        g.fillRect(137, barY + 6 + 30 - 2, barWidth, 1);
        g.setColor(0x004a71);
        g.fillRect(137, barY + 6 + 30 - 1, barWidth, 1);


		
		GameCanvas.font.drawText(g, labels[0], 100, panelY, 16);
		GameCanvas.font.drawText(g, "" + Player.health + "/" + Player.maxHealth, 130, panelY + 15, 16);
		GameCanvas.font.drawText(g, labels[1], 100, panelY + 30, 16);
		GameCanvas.font.drawText(g, "" + Player.experience + "/" + Player.getExpToNextLevel(), 130, panelY + 45, 16);

        GameCanvas.font.drawText(g, labels[2], 120, panelY + 60, 16);
        GameCanvas.font.drawText(g,labels[3], 120, panelY + 75, 16);
        GameCanvas.font.drawText(g, labels[4], 120, panelY + 90, 16);
		

		GameCanvas.hudScene.drawFrame(g, 7, System.currentTimeMillis(), 85,
				panelY + 120 + 10, 0,true);
		String s = GameCanvas.texts[45 +Player.difficulty];
		GameCanvas.font.drawText(g, s, 120, panelY + 105 + 2, 17);

		itemSprite.drawFrame(g, 3 + Player.difficulty, System.currentTimeMillis(), 60, panelY + 120 + 10, 0,true);

		g.setColor(0xFF005AB7);
		int slotWidth = GameCanvas.hudScene.getFrameWidth(5, System.currentTimeMillis(),true);
		g.fillRect((240 - slotWidth) >> 1, panelY + 130, slotWidth, GameCanvas.hudScene.getFrameHeight(5, System.currentTimeMillis(),true));

		GameCanvas.hudScene.drawFrame(g, 5, System.currentTimeMillis(), 120,
				panelY + 195, 0,true);

	}

	public static void drawDialogue(Graphics g) {
		g.setClip(0, 0, 240, 320);

		g.setColor(0xFF005AB7);

		int dialogWidth = 0;

		GameCanvas.hudScene.drawFrame(g, 8, System.currentTimeMillis(), 120, 160, 0,true);

		int panelWidth = GameCanvas.hudScene.getFrameWidth(8, System.currentTimeMillis(),true) - 12;

		String s = GameCanvas.texts[51];

		String itemName = GameCanvas.texts[45 + GameCanvas.pickedCardSet];
		int missing = GameCanvas.cardCapacity[GameCanvas.pickedCardSet] - GameCanvas.countCards(GameCanvas.pickedCardSet);

		if(missing > 0){

			int idx = GameCanvas.texts[52].indexOf('%');
			String s1 = GameCanvas.texts[52].substring(0, idx);
			String s2 = GameCanvas.texts[52].substring(idx + 1);

			s+=","+ s1 + missing + s2 + itemName;

			dialogWidth = panelWidth;

			int paddingBottom = boxSprite.getFrameHeight((GameCanvas.pickedCardSet - 1) * 2, 0L, false) + 20;
			short[][] lines = GameCanvas.font.wrapLines(s.toCharArray(), dialogWidth - 10);
			int textHeight = lines.length * 14 + ((lines.length - 1) * 5);

			GameCanvas.font.drawBlock(g, s, ((240 - dialogWidth) >> 1) + 5, (320 - textHeight - paddingBottom) >> 1, dialogWidth - 10, 90, 0);

			int selected = GameCanvas.pickedCardSet;

			int baseY = (320 - textHeight - paddingBottom) >> 1;
			int itemsTop = 30 + baseY + (lines.length * 14) + (((lines.length - 1) * 5));
			int itemSpacing = 40;
			byte capacity = GameCanvas.cardCapacity[GameCanvas.pickedCardSet];
			for (int i = 0; i < capacity; i++) {

				int iconIndex = 0;

				boolean locked = false;
				if (selected > 0 && GameCanvas.canUseCard(selected, i)) {
					iconIndex = selected + 3;
				} else {
					locked = true;
					iconIndex = (selected - 1) * 2 + 1;
				}
				// 未收集的卡片闪烁显示
				if (i < 3) {
					if (!locked || GameCanvas.frameCounter % 8 <= 2) {
						boxSprite.drawFrame(g, iconIndex, System.currentTimeMillis(), 80 + i * itemSpacing, itemsTop, 0,true);
					}
				} else {
					if (!locked || GameCanvas.frameCounter % 8 <= 2) {
						boxSprite.drawFrame(g, iconIndex, System.currentTimeMillis(), 80 + (i % 3) * itemSpacing, itemsTop + 35, 0,true);
					}
				}
			}
		}else {

			int idx = GameCanvas.texts[53].indexOf('*');
			String s1 = GameCanvas.texts[53].substring(0, idx);
			String s2 = GameCanvas.texts[53].substring(idx + 1);

			s+=","+ s1 + itemName + s2;

			dialogWidth = panelWidth;

			short[][] lines = GameCanvas.font.wrapLines(s.toCharArray(), dialogWidth - 10);

			int paddingBottom = GameCanvas.hudScene.getFrameHeight(0, System.currentTimeMillis(),true) + 16;
			int textHeight = lines.length * 14 + ((lines.length - 1) * 5);

			GameCanvas.font.drawBlock(g, s, ((240 - dialogWidth) >> 1) + 5, (320 - textHeight - paddingBottom) >> 1, dialogWidth - 10, 90, 0);

			int baseY = (320 - textHeight - paddingBottom) >> 1;
			int iconBaseY = 100 + baseY + (lines.length * 14) + (((lines.length - 1) * 5));
			GameCanvas.hudScene.drawFrame(g, 0, System.currentTimeMillis(), 120,
					iconBaseY, 0,true);

			int iconY = 80 + baseY + (lines.length * 14) + (((lines.length - 1) * 5));
			itemSprite.drawFrame(g, 0 + GameCanvas.pickedCardSet, System.currentTimeMillis(), 120, iconY, 0,true);



			GameCanvas.font.drawText(g, GameCanvas.texts[45 + GameCanvas.pickedCardSet], 120, iconY + 40, 1);



		}
	}

	public static void drawPlayerIcons(int x, int y, Graphics g) {

		g.setClip(0, 0, 240, 320);
        int selected = game.menu.selected;
        int capacity = GameCanvas.cardCapacity[selected];
		int tileSize = 30;
		for (int i = 0; i < capacity; i++) {
			int iconIndex = 0;
			if (GameCanvas.canUseCard(selected, i)) {
				iconIndex = selected + 3;
			} else {
				iconIndex = (selected - 1) * 2 + 1;
			}

			if (i < 3) {
				boxSprite.drawFrame(g, iconIndex, System.currentTimeMillis(), x + (i * tileSize), y, 0,true);
			} else {
				boxSprite.drawFrame(g, iconIndex, System.currentTimeMillis(), x + ((i % 3) * tileSize), y + 35, 0,true);
			}
		}

    }

	public static void drawLevelTitle(Graphics g, int level) {
        g.setClip(0, 0, 240, 320);

		GameCanvas.hudScene.drawFrame(g, 8, System.currentTimeMillis(), 120, 160, 0,true);
        
        int height = GameCanvas.hudScene.getFrameHeight(8, System.currentTimeMillis(),true);
		int width = GameCanvas.hudScene.getFrameWidth(8, System.currentTimeMillis(),true);
		
        int imageY = 3 + ((320 - height) >> 1);
        int x = 10 + ((240 - width) >> 1);

	    String s = GameCanvas.texts[40];
        GameCanvas.font.drawText(g, s, 120, (imageY) + 7, 3);

        g.setColor(0xFF005AB7);
        int top = (imageY + 7) + 10;
        g.fillRect(x - 5, top + 5, GameCanvas.hudScene.getFrameWidth(4, System.currentTimeMillis(),true), GameCanvas.hudScene.getFrameHeight(4, System.currentTimeMillis(),true));

        GameCanvas.hudScene.drawFrame(g, 4, System.currentTimeMillis(), x + 36,
                top + 85, 0,true);
        
        if(level != 0){
            drawPlayerIcons(x + 90, top + 93, g);
            
            GameCanvas.hudScene.drawFrame(g, 0, System.currentTimeMillis(), x + 120,
        			top + 75, 0,true);


			itemSprite.drawFrame(g, 0 + level, System.currentTimeMillis(), x + 120, top + 55, 0,true);
        }else{
        	GameCanvas.hudScene.drawFrame(g, 0, System.currentTimeMillis(), x + 120,
        			top + 110, 0,true);

			itemSprite.drawFrame(g, 0 + level, System.currentTimeMillis(), x + 120, top + 90, 0,true);



		}
        
        if(GameCanvas.countCards(level) == GameCanvas.cardCapacity[level] && level == Player.difficulty){
        	GameCanvas.font.setPalette(2);
        	GameCanvas.font.drawText(g, GameCanvas.texts[44], x + 120, top + (level == 0 ? 90:55), 17);
        }

        int panelTop = top - 10;

		GameCanvas.hudScene.drawFrame(g, 9, System.currentTimeMillis(), 120,
                panelTop + 195, 0,true);

		int panelWidth = GameCanvas.hudScene.getFrameWidth(9, System.currentTimeMillis(),true) - 24;
        String levelText = GameCanvas.texts[48 + level];
        
        // 名称在面板内横向滚动
        g.setClip((240 - panelWidth) >> 1, panelTop + 163, panelWidth, 20);
        
        int textWidth = GameCanvas.font.stringWidth(levelText.toCharArray());
        GameCanvas.font.setPalette(0);
        GameCanvas.font.drawText(g, levelText, ((240 - panelWidth) >> 1)  + (titleScroll), panelTop + 173, 2);

        titleScroll -= 2;
        if(textWidth + titleScroll < 0 ){
        	titleScroll = panelWidth;
        }
    }

	private static void drawBossBar(Graphics g, long timer) {

		g.setColor(0);

	    hudBarSprite.drawFrame(g, 4, timer, 120, 310, 0,false);

		int width = hudBarSprite.getFrameWidth(4, timer,false) - 4;
		int height = hudBarSprite.getFrameHeight(4, timer,false) - 4;

		int x = (240 - width) >> 1;
		int y = 310 - height - 2;

		int slotSize = boss.maxHealth / 3;

		int filled = boss.hp / (slotSize + 1);
		if (filled > 0) {
			g.setColor(bossBarColors[filled]);
			g.fillRect(x + 1, y + 1, width - 1, height - 1);
		}
		g.setColor(bossBarColors[filled + 1]);

		g.fillRect(x + 1, y + 1, (boss.hp % (slotSize + 1) * (width - 1)) / slotSize + 1, height - 1);
	}

    private void drawHud(Graphics g, long timer) {

		int gaugeHeight;
		int gaugeProgress;

		int hudX = 0;
		int hudY = 0;

        drawLevelHud(g,hudX,hudY);

    	hudBarSprite.drawFrame(g, hudFrameIndex, timer, hudX, hudY, 0,false);

		int drawPanel = 1;
		int frameIndex = 0;
		int frameOffset = 0;
		int panelGap = 0;
if( useOffscreen){
    gaugeHeight = 152;
    int maxGauge = Game.getPlayer().getMaxGauge();
	int gauge = Game.getPlayer().getGauge();
	gaugeProgress = (gauge * gaugeHeight) / maxGauge;
	frameOffset = 9;
	panelGap = 13;
	panelSprite.animation.setPalette(1);
}else {
	gaugeHeight = 192;
	gaugeProgress = (Player.energy * gaugeHeight) / Player.maxEnergy;
	panelGap = 14;
	panelSprite.animation.setPalette(0);
}

		// 能量满 2 秒后面板滑出屏幕，否则滑入
		if (gaugeProgress == gaugeHeight&&!Game.getPlayer().isLevelingUp()) {

			if (fullHealthSince != -1) {
				if ((timer - fullHealthSince) > 2000) {
					hudOffset--;
					if (hudOffset < -23) {
						hudOffset = -23;
					}
				}
			} else {
				fullHealthSince = timer;
			}

		}else{
			hudOffset += 4;
			if (hudOffset > 0) {
				hudOffset = 0;
			}
			fullHealthSince = -1;
		}

int actualPanelX = hudOffset;

		if (Game.getPlayer().isLevelingUp() ) {
			actualPanelX = -23;
		}
		
		if (actualPanelX <= -23) {
			drawPanel = 0;
		}

		if(drawPanel!=0){
			panelSprite.drawFrame(g, 0 + frameOffset, 0, actualPanelX, 0, 0,false);

			int pipH = panelSprite.getFrameHeight(3 + frameOffset, 0,false);
			int gaugeW = panelSprite.getFrameWidth(3 + frameOffset, 0,false);

			int gaugeY = 0 + 67 + (gaugeHeight - gaugeProgress) + 1;

			frameIndex = (mirrorPanel ? 1 : 0) + frameOffset;

		if (gaugeProgress == gaugeHeight) {
			panelSprite.drawFrame(g, 5 + frameIndex, timer, actualPanelX,
					0, 0,true);

		} else {
			panelSprite.drawFrame(g, 1 + frameIndex, timer, actualPanelX + panelGap,
					gaugeY, 0,true);
		}

			g.setClip(actualPanelX + panelGap - gaugeW / 2, 0 + gaugeY, gaugeW, gaugeProgress);
			for (int y = gaugeY; y <= 0 + 67 + gaugeHeight; y += pipH) {
				panelSprite.drawFrame(g, 3 + frameIndex, timer,
						actualPanelX + panelGap, y + pipH, 0,true);
			}
			g.setClip(0, 0, 240, 320);
			panelSprite.drawFrame(g, 7 + frameIndex, timer,
					actualPanelX, 0, 0,true);

			}
Game.getPlayer().drawCombo(g, timer);

		if (boss != null && !boss.removed && boss.visible) {
			drawBossBar(g, timer);
		}

	}



	public final void render(Graphics g) {

    	g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);

        updateShake();

        Graphics baseG = g;

        if (useOffscreen&&!Game.getPlayer().isLevelingUp() ) {
        	g = offscreenGraphics;
        }


		map.draw(g,cameraX, cameraY);

        if (player.superReady) {
            g.setClip(0, 0, 240, 320);
            if (player.comboStep == 6) {
            	g.setColor(blinkOn ? 0xffffff : 0x000000);
                blinkOn = !blinkOn;
            } else {
            	blinkOn = false;
            	g.setColor(0x000000);
            }
            g.fillRect(0, 0, 240, 320);

            //画面抖动
        	g.translate(TrigUtil.randomRange(2, 4), TrigUtil.randomRange(2, 4));
        }

    	if (transition != null) {
    		if (useOffscreen) {
    			baseG.setClip(0, 0, 240, 320);
    			baseG.drawImage(offscreenImage, 0, 0, 0);
    		}
    		transition.draw(baseG, cameraX, cameraY, timer);
    		return;
    	}

        if (!player.superReady) {
    	for (int i = 0; i < props.size(); i++) {
    		SpriteActor actor = (SpriteActor) props.elementAt(i);
			if ((actor.type == 0x17 && isVisible(actor, timer)) || !actor.removed && actor.visible) {
				actor.paint(g, timer, cameraX, cameraY);
			}
		}
        }
		
		for (int i = 0; i < enemies.size(); i++) {
			Monster c = (Monster) enemies.elementAt(i);
			if (!c.visible || c.removed) {
				continue;
			}
			c.paint(g, timer, cameraX, cameraY);
		}

		for (int i = 0; i < effects.size(); i++) {
			Bullet b = (Bullet) effects.elementAt(i);
			if (!b.removed) {
				b.paint(g, timer, cameraX, cameraY);
			}
		}

		if (!hidePlayer) {

			if (player != null&&!player.removed) {

				if (Player.mode == 0||Player.mode == 2) {
					player.paint(g, timer, cameraX, cameraY);
				}
			}
			if (deer != null&&!deer.removed) {
				if (Player.mode == 1) {
					deer.paint(g, timer, cameraX, cameraY);
				}
			}
		}

		if (!player.superReady&&!Game.getPlayer().isLevelingUp() ) {

    		for (int i = 0; i < hazards.size(); i++) {
    			SpriteActor actor = (SpriteActor) hazards.elementAt(i);
				if (actor.removed||!actor.visible) {
					continue;
				}
				actor.paint(g, timer, cameraX, cameraY);
    		}

		}

		Graphics hudG = baseG;

		if (useOffscreen&&!Game.getPlayer().isLevelingUp() ) {

			hudG.setClip(0, 0, 6, 320);
			hudG.drawImage(offscreenImage, 0, 0, 0);

			hudG.setClip(234, 0, 6, 320);
			hudG.drawImage(offscreenImage, 0, 0, 0);

			GameCanvas.drawWave(hudG, offscreenImage, 0, 0);

		}

	    	hudG.setClip(0, 0, 240, 320);
			if (!player.superReady&&!Game.getPlayer().isLevelingUp() ) {
				if (pendingTouch == TOUCH_LEFT) {
					buttonHighlight.drawFrame(hudG, 11, timer, 30, 160, 0,true);
				} else if (pendingTouch == TOUCH_RIGHT) {
					buttonHighlight.drawFrame(hudG, 11, timer, 210, 160, 0,true);
				}
			}

			drawHud(hudG, timer);

			if(!GameCanvas.initialized){
				GameCanvas.dialog = null;
      		}

    		if (GameCanvas.dialog != null && GameCanvas.dialog.mode == 7) {
                GameCanvas.dialog.paint(hudG);
            }
		if (cameraMode == 2) {
			effectSprite.draw(hudG, 2, timer, 120, 320, 0, true);
		}

    }

	public static void startFlash(long duration) {
		flashUntil = timer + duration;
	}


	public static void drawFlash(Graphics g) {
		long remaining = flashUntil - timer;
		if ((remaining > 0 && remaining < 5000)||altPalette) {
			if ((remaining / 80) % 2 == 0) {return;}
			bloodSprite.drawSprite(g, 0, 0, 0, 0);
			bloodSprite.drawSprite(g, 0, 240, 0, 2);
			bloodSprite.drawSprite(g, 0, 0, 320, 1);
			bloodSprite.drawSprite(g, 0, 240, 320, 3);
		}
	}

	private static long shakeUntil;
	public static boolean shakeDirection;

	public static void startShake(long duration) {
    	shakeUntil = timer + duration;
	}

	private static void updateShake() {
		long remaining = shakeUntil - timer;
		if (remaining > 0 && remaining < 5000) {
			if (shakeDirection) {
				int rx = TrigUtil.randomRange(2, 4);
				int ry = TrigUtil.randomRange(2, 4);
				cameraX += rx;
				cameraY += ry;
			} else {
				int rx = TrigUtil.randomRange(2, 4);
				int ry = TrigUtil.randomRange(2, 4);
				cameraX -= rx;
				cameraY -= ry;
			}
			shakeDirection = !shakeDirection;

			//更新地图显示区域
			map.updateVisibleRegion(cameraX,cameraY,false);
		}
	}

	public static boolean isVisible(Game actor, long time) {
		short[] actorRect = actor.getBox(COLLISION_RECT, time);
		if (TrigUtil.intersects(actorRect, getCameraBounds())) {
			return true;
		}
		short[] camRect = getCameraBounds();
		if (actor.getX() > camRect[0] && actor.getX() < camRect[2]
			&& actor.getY() > camRect[1] && actor.getY() < camRect[3]) {
			return true;
		}
		return false;
	}

	public static short[] getCameraBounds() {
    	return cameraBounds;
	}

    static short[] cameraBounds = new short[4];

    private void updateCameraBounds() {

		prevCameraX = cameraX;

		switch (cameraMode) {
		case 0:
			updateCamera(true);
			break;
		case 1:
			cameraX += 8;
			break;
		case 2:
			updateVerticalCamera();
			break;
		}
    	

		// 夹紧相机
		if (cameraX < minX) {
			cameraX = minX;
		}
		if (cameraX + viewWidth > minX + mapWidth) {
			cameraX = minX + mapWidth - viewWidth;
		}
		if (cameraY < minY) {
			cameraY = minY;
		}
		if (cameraY + viewHeight > minY + mapHeight) {
			cameraY = minY + mapHeight - viewHeight;
		}
		if (cameraMode == 1) {
			Game.getPlayer().posX += TrigUtil.toFixed(cameraX - prevCameraX);
		}
		// 计算可视范围包围盒
		cameraBounds[0] = (short)(cameraX - 60);
		cameraBounds[1] = (short)(cameraY - 60);
		cameraBounds[2] = (short)(cameraX + viewWidth + 60);
		cameraBounds[3] = (short)(cameraY + viewHeight + 60);

		//更新地图显示区域
		map.updateVisibleRegion(cameraX,cameraY,false);
    }

	private static void updateVerticalCamera() {

		int targetX = focusX - 120;
		if (targetX < 0) targetX = 0;
		if (targetX >= map.pixelWidth - 120) targetX = map.pixelWidth - 120 - 1;
		
		int dx = targetX - cameraX;
		if (Math.abs(dx) > 20) {
			dx = dx > 0 ? 20 : -20;
		}
		cameraX += dx / 2;

		scrollPosition -= scrollSpeed;

		int targetY = TrigUtil.toFixed(Game.getPlayer().getY() + Game.getPlayer().getBounds(timer)[1]);

		if (scrollPosition > targetY) scrollPosition = targetY;

		cameraY = TrigUtil.fromFixed(scrollPosition);
	}
	
	static void setFocus(int x, int y) {
		focusX = x;
		focusY = y;
	}
	
	public static void setCameraSpeed(int speed) {
		maxCameraSpeed = speed;
	}
	
	static boolean hasClearPath(int x1, int y1, int x2, int y2) {

		int dx = x2 - x1;
		int dy = y2 - y1;

		int steps = Math.max(Math.abs(dx / getMap().tileWidth), Math.abs(dy / getMap().tileHeight)) << 1;
		if (steps < 1) steps = 1;

		int stepX = TrigUtil.toFixed(dx) / steps;
		int stepY = TrigUtil.toFixed(dy) / steps;
		
		int px = TrigUtil.toFixed(x1);
		int py = TrigUtil.toFixed(y1);

		for (int s = 0; s < steps; s++) {
			px += stepX;
			py += stepY;
			if (Game.isSolid(Game.cellAt(
					TrigUtil.fromFixed(px) / getMap().tileWidth, 
					TrigUtil.fromFixed(py) / getMap().tileHeight))) {
				return false;
			}
		}
		return true;
	}
	
	static void updateCamera(boolean smooth) {

		int targetCameraX = focusX - 120;
		if (targetCameraX < 0) {
			targetCameraX = 0;
		}
		if (targetCameraX >= map.pixelWidth - 120) {
			targetCameraX = map.pixelWidth - 120 - 1;
		}
		
		int targetCameraY = focusY - 160;
		if (targetCameraY < 0) {
			targetCameraY = 0;
		}
		if (targetCameraY >= map.pixelHeight - 320) {
			targetCameraY = map.pixelHeight - 320 - 1;
		}

		if (smooth) {
			int moveX = targetCameraX - cameraX;
			int moveY = targetCameraY - cameraY;
			int distX = Math.abs(moveX);
			int distY = Math.abs(moveY);

			if (distX > distY) {
				if (distX > maxCameraSpeed) {
					int slope = TrigUtil.toFixed(moveY) / moveX;
					moveX = moveX > 0 ? maxCameraSpeed : -maxCameraSpeed;
					moveY = TrigUtil.fromFixed(moveX * slope);
				}
			} else if (distX < distY) {
				if (distY > maxCameraSpeed) {
					int slope = TrigUtil.toFixed(moveX) / moveY;
					moveY = moveY > 0 ? maxCameraSpeed : -maxCameraSpeed;
					moveX = TrigUtil.fromFixed(moveY * slope);
				}
			}

			cameraX += moveX / 2;
			cameraY += moveY / 2;
		} else {
			cameraX = targetCameraX;
			cameraY = targetCameraY;
			focusX = cameraX + 120;
			focusY = cameraY + 160;
		}
	}

	public static int countDefeated() {
		int total = 0;
		for (int i = 0; i < enemies.size(); i++) {
			Monster m = (Monster) enemies.elementAt(i);
			if (m.removed) {
				total++;
			}
		}
		return total;
	}

	public static Game findActorById(int targetId) {
		if (player.getId() == targetId) return player;
		if (deer != null && deer.getId() == targetId) return deer;

		for (int i = 0; i < enemies.size(); i++) {
			Monster actor = (Monster) enemies.elementAt(i);
			if (actor.getId() == targetId) return actor;
		}

		for (int i = 0; i < props.size(); i++) {
			SpriteActor actor = (SpriteActor) props.elementAt(i);
			if (actor.getId() == targetId) return actor;
		}

		for (int i = 0; i < hazards.size(); i++) {
			SpriteActor actor = (SpriteActor) hazards.elementAt(i);
			if (actor.getId() == targetId) return actor;
		}

		for (int i = 0; i < effects.size(); i++) {
			Bullet actor = (Bullet) effects.elementAt(i);
			if (actor.getId() == targetId) return actor;
		}

		for (int i = 0; i < items.size(); i++) {
			Game actor = (Game) items.elementAt(i);
			if (actor != null && actor.getId() == targetId) {
				return actor;
			}
		}
		return null;
	}

	private static int getActorType(int targetId) {
		if (player.getId() == targetId) return player.type;
		if (deer != null && deer.getId() == targetId) return deer.type;

		for (int i = 0; i < enemies.size(); i++) {
			Game actor = (Monster) enemies.elementAt(i);
			if (actor.getId() == targetId) return actor.type;
		}

		for (int i = 0; i < props.size(); i++) {
			Game actor = (SpriteActor) props.elementAt(i);
			if (actor.getId() == targetId) return actor.type;
		}

		for (int i = 0; i < hazards.size(); i++) {
			Game actor = (SpriteActor) hazards.elementAt(i);
			if (actor.getId() == targetId) return actor.type;
		}

		return 0;
	}

	private void loadZones(DataInputStream in) {
		
		try {

			zones = new Config[in.readByte()];

			in.readByte();
			
			activeZone = -1;

			if (zones.length > 0) {
				
				for (int i = 0; i < zones.length; i++) {
					
					zones[i] = new Config();
					zones[i].zoneId = in.readShort();

					byte trackCount = in.readByte();

					if (trackCount > 0) {

						zones[i].tracks = new Track[trackCount];
						zones[i].sprites = new AnimationPlayer[trackCount];
						
						for (int j = 0; j < trackCount; j++) {
							
							zones[i].tracks[j] = new Track();
							zones[i].tracks[j].actorId = in.readShort();
							zones[i].tracks[j].actorType = getActorType(zones[i].tracks[j].actorId);

							if (zones[i].tracks[j].actorType != 0) {
								zones[i].sprites[j] = spriteTable[zones[i].tracks[j].actorId];
							}

							byte keyFrameCount = in.readByte();

							if (keyFrameCount > 0) {

								zones[i].tracks[j].inputStates = new InputState[keyFrameCount];

								for (int k = 0; k < keyFrameCount; k++) {
									zones[i].tracks[j].inputStates[k] = new InputState();
									zones[i].tracks[j].inputStates[k].setLimit(in.readShort());
									zones[i].tracks[j].inputStates[k].setMode(in.readByte());
									int selection = in.readByte() & 255;

									if (selection == 255) selection = 0;
									zones[i].tracks[j].inputStates[k].setSelection(selection);

									zones[i].tracks[j].inputStates[k].setCount(in.readShort());

									zones[i].tracks[j].inputStates[k].setOffset(in.readShort());

									byte bf = in.readByte();

									zones[i].tracks[j].inputStates[k].setEnabled(flagTable[bf & 1]);
									zones[i].tracks[j].inputStates[k].setVisible(flagTable[(bf >> 1) & 1]);
									zones[i].tracks[j].inputStates[k].setActive(flagTable[(bf >> 2) & 1]);
									zones[i].tracks[j].inputStates[k].setReady(flagTable[(bf >> 3) & 1]);

									zones[i].tracks[j].inputStates[k].setLastKey(in.readByte());
								}
							}
						}
					}
				}
			}



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
