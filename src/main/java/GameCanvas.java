/*
 * Runs the overworld of a tile-based role-playing game, and also its startup splash. loadLevel
 * fills LevelLoader.collisionMap, where each cell holds -1 or an index into level.objects; a cell
 * shared by several objects points to an ObjectList (type 666), kept up by addToTile and
 * removeFromTile. Each turn, updateTurn gives control to an open battle, then to the script
 * interpreter runEventScript, then to the player's step; checkTile and processEvent react to what
 * the player walks into. render draws the map, characters, dialog box, fade and any open shop,
 * inn, menu or message, and handleFire and handleInput send keys to the open overlay first.
 * saveGame and loadGame share one flat int layout, and the MIDlet constructor decrypts a startup
 * packet with RC4 keyed through SHA-1, shows its splash for a timed loop, then hands over to
 * RPGEngine.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * suspended is raised while enterLevel, saveGame and loadGame work. moveDirection is the raw key
   * value that handleInput and the navigate methods compare. images holds the interface pictures,
   * drawn by index.
   */
  public GameController controller;
  public Sprite camera;
  public Font font;
  public int imageCount;
  /**
   * Static so that the static removeFromTile can reach the map; each loadLevel replaces it.
   */
  public static LevelLoader level;
  public int selectedIndex;
  public String statusText;
  /**
   * Battle variant copied into random encounters. loadLevel sets 2 for level 6 and -1 elsewhere,
   * script opcode -22 toggles it, and saves store it.
   */
  public int mode;
  public int listRows;
  public int itemRows;
  public int rowCount;
  public Walker player;
  /**
   * When true, render draws every follower sorted by screen y, with the player drawn among them.
   * Opcode -9 and the opcode -4 formation turn it on, and the end of the opcode -18 gathering
   * turns it off.
   */
  public boolean pathDrawing;
  /**
   * -1 while no fade runs. Otherwise render advances it once per frame from 0 to 20, warps at step
   * 10 and resets it to idle after step 20.
   */
  public int fadeStep;
  /**
   * True while currentEvent's script runs. updateTurn then calls runEventScript every turn, and
   * handleFire takes the speaker from state.defender.
   */
  public boolean scripted;
  public boolean showingMessage;
  /**
   * Frames left to show statusText in the banner. loadLevel sets 40 and render counts it down once
   * per frame.
   */
  public int messageTimer;
  /**
   * Battle party of up to three members. enterLevel fills it with the player and the first two
   * followers, and confirmMenu replaces slots 0 to 2. While it is empty, a type 9 battle object
   * opens the party screen instead.
   */
  public Vector party;
  /**
   * Followers. Before the first load it also holds the playable character, which loadLevel takes
   * out as player. The menus treat index monsters.size() as the player.
   */
  public Vector monsters;
  /**
   * One row per follower (image id, screen x, screen y), rebuilt each frame while pathDrawing is
   * on and sorted by the third column.
   */
  public int[][] pathNodes;
  /**
   * Marks levels visited at least once. Loading a marked level again removes pickups whose key
   * item the player already holds. loadGame marks levels 0 up to the saved level.
   */
  public boolean[] levelLoaded;
  /**
   * Size of every per-level array, so level numbers must stay below 20.
   */
  public int levelCount;
  public int currentLevel;
  public int saveOffset;
  public int frameCounter;
  public boolean inputEnabled;
  public BattleScene battle;
  public boolean battleOpen;
  public boolean menuOpen;
  public boolean shopOpen;
  public boolean innOpen;
  public int menuCursor;
  public int menuState;
  public int memberCursor;
  public Vector items;
  public Vector enemyTypes;
  /**
   * Per level, the object indexes of events finished for good. tryStartEvent refuses them, and
   * processEvent skips one-shot events listed here.
   */
  public Vector[] doneIds;
  /**
   * Per level, the indexes of solid speakers the player has talked to; doors read it through
   * requiredSpeakers.
   */
  public Vector[] triggerIds;
  /**
   * Per level, Sprite records written by opcode -19: object index in level, then tile x and y.
   * loadLevel moves matching type 12 objects there, and saves keep them.
   */
  public Vector[] playerSpawns;
  /**
   * Per level, Sprite records written by opcode -20: object index in level and the looping flag in
   * visible. loadLevel restores the flag on matching type 12 objects.
   */
  public Vector[] enemySpawns;
  /**
   * Read cursor and wait state of the running script; null while no script runs.
   */
  public CombatState state;
  /**
   * Shared image table, indexed by image id minus level.tileOffset. It is loaded once by the first
   * loadLevel and kept for later levels.
   */
  public static Image[] sprites;
  /**
   * Object whose items list is the running script.
   */
  public GameObject currentEvent;
  /**
   * Object whose effect is under way: warp source for the fade, inn for its price, picked-up item
   * for the message, or speaker of an unscripted dialog.
   */
  public GameObject currentTile;
  /**
   * Dialog cursor. level is the message index, labels the wrapped lines, firstLine the top line
   * shown, and count the frames waited before the box appears.
   */
  public MenuOption textState;
  /**
   * Number of hashKeys entries that paint has transformed so far; it stops at 20.
   */
  private int decodeIndex = 0;
  
  /**
   * Starts play on currentLevel with the controller suspended during the load. party gets the
   * player and the first two followers, so monsters must hold at least two followers after
   * loadLevel, or elementAt throws.
   */
  public final void enterLevel()
  {
    this.controller.suspended = true;
    loadLevel(this.currentLevel);
    this.party.addElement(this.player);
    this.party.addElement((GameObject)this.monsters.elementAt(0));
    this.party.addElement((GameObject)this.monsters.elementAt(1));
    this.controller.suspended = false;
  }
  
  /**
   * Starts z's script unless requiredItem is set and not held, forbiddenItem is set and held,
   * coins is below requiredCoins, or z has already run in this level. Any exception counts as not
   * started.
   */
  public final boolean tryStartEvent(GameObject z)
  {
    try
    {
      if (((z.requiredItem != -1) && 
        (!hasItem(z.requiredItem))) || (
        (z.forbiddenItem != -1) && 
        (hasItem(z.forbiddenItem))) || 
        (z.requiredCoins > this.player.coins) || 
        
        (this.doneIds[this.currentLevel].contains(
        new Integer(z.index)))) {
        return false;
      }
      // scripted makes updateTurn run the script from the next turn on. The HUD labels stay
      // cleared until the script ends, when runEventScript restores them.
      this.scripted = true;
      Screen.setHud(null, null);
      this.state = new CombatState(this);
      this.currentEvent = z;
      return true;
    }
    catch (Exception e) {}
    return false;
  }
  
  public GameCanvas(GameController p)
  {
    // listRows, itemRows and rowCount are the visible rows of the item list, the shop list and the
    // target list. Every per-level list starts empty for all 20 levels.
    this.mode = -1;
    
    this.listRows = 3;
    
    this.itemRows = 5;
    this.rowCount = 3;
    
    this.player = null;
    this.pathDrawing = false;
    this.fadeStep = -1;
    
    this.showingMessage = false;
    
    this.levelCount = 20;
    
    this.frameCounter = 0;
    this.inputEnabled = true;
    
    this.battleOpen = false;
    this.menuOpen = false;
    this.shopOpen = false;
    this.innOpen = false;
    
    this.menuCursor = 0;
    this.menuState = 0;
    this.memberCursor = 0;
    
    this.controller = p;
    this.monsters = new Vector();
    this.items = new Vector();
    this.enemyTypes = new Vector();
    this.party = new Vector();
    this.levelLoaded = new boolean[this.levelCount];
    this.doneIds = new Vector[this.levelCount];
    this.triggerIds = new Vector[this.levelCount];
    this.playerSpawns = new Vector[this.levelCount];
    this.enemySpawns = new Vector[this.levelCount];
    for (int i = 0; i < this.levelCount; i++)
    {
      this.doneIds[i] = new Vector();
      this.triggerIds[i] = new Vector();
      this.playerSpawns[i] = new Vector();
      this.enemySpawns[i] = new Vector();
    }
    // MIDP system face, plain style, small size. Screen.screenGraphics must exist before this
    // constructor runs.
    this.font = Font.getFont(0, 0, 8);
    Screen.screenGraphics.setFont(this.font);
  }
  
  private void loadLevel(int i)
  {
    // Levels 1, 2, 5, 8 and 10 play track 1 and all others track 2; only level 6 gives encounters
    // mode 2.
    if ((i == 1) || (i == 2) || (i == 5) || (i == 8) || (i == 10)) {
      GameController.music.play((byte) 1, 1);
    } else
      GameController.music.play((byte) 2, 1);
    if (i == 6) {
      this.mode = 2;
    } else
      this.mode = -1;
    try
    {
      // An exception anywhere in this block is caught below and skips the rest of the object pass.
      this.currentLevel = i;
      this.messageTimer = 40;
      level = new LevelLoader(this, i);
      // Only on the first load, while player is still null, are the object definitions from the
      // three GameController lists read.
      if (this.player == null)
      {
        level.loadObjects(GameController.itemList);
        level.loadObjects(GameController.enemyList);
        level.loadObjects(GameController.characterList);
      }
      // Camera size in tiles. For example, a 176 by 208 screen with 16-pixel tiles gives 11 by 13.
      this.camera = new Sprite(this, GameController.screenWidth / 
      
        level.tileSize, GameController.screenHeight / 
        
        level.tileSize);
      // n is taken before the loop, so objects appended during it (blockers, ring cells,
      // ObjectLists) are not visited themselves.
      int n = level.objectCount;
      if (this.player == null)
      {
        // On the first load, selectedIndex picks the chosen character from monsters. Once the type
        // 10 marker is met, it holds that marker's index in level.objects, and scripts use that
        // index to address the player.
        this.player = ((Walker)this.monsters.elementAt(this.selectedIndex));
        this.player.renderer.select(this.player.direction);
        this.player.maxHitPoints = this.player.hitPoints;
        this.player.maxMagicPoints = this.player.magicPoints;
        // After the removal, monsters holds only followers, and their current HP and MP become
        // their maximums.
        this.monsters.removeElement(this.player);
        for (int j = 0; j < this.monsters.size(); j++)
        {
          GameObject z = (GameObject)this.monsters.elementAt(j);
          z.maxHitPoints = z.hitPoints;
          z.maxMagicPoints = z.magicPoints;
          
          z.renderer.select(0);
          z.renderer.setIndex(z.health);
        }
      }
      for (int j = 0; j < n; j++)
      {
        // The object pass fills the first half of the bar; for example, object 100 of 200 draws 25
        // percent.
        drawProgressBar(5, j * 50 / n);
        if (level.objects.elementAt(j) == null) {
          continue;
        }
        GameObject z = (GameObject)level.objects.elementAt(j);
        z.tileX = (z.pixelX / level.tileSize);
        z.tileY = (z.pixelY / level.tileSize);
        // Persistent objects try their script as soon as the level loads. One that is disabled is
        // recorded as done, so it will not start again.
        if ((z.persistent) && 
          (tryStartEvent(z))) {
          if (!z.enabled) {
            this.doneIds[this.currentLevel].addElement(new Integer(
              z.index));
          }
        }
        // A type 6 door surrounds itself with a 3 by 3 square of type 667 blockers, its own cell
        // included. Each blocker gets the next free index and is appended to level.objects.
        if (z.type == 6)
        {
          for (int k = 0; k < 3; k++) {
            for (int i1 = 0; i1 < 3; i1++)
            {
              GameObject b = new GameObject(667);
              b.index = level.objectCount;
              level.objectCount += 1;
              level.objects.insertElementAt(b, b.index);
              addToTile(z.tileX - 1 + k, z.tileY - 1 + i1, b);
            }
          }
        }
        // Spanning objects cover (2 * spanX + 1) by (2 * spanY + 1) tiles centred on them; spanX
        // spans x and spanY spans y, and -1 counts as 0. Example: spanX 1 with spanY 0 covers 3
        // tiles in a row.
        if ((((z.type == 3) || (z.type == 7) || (z.type == 6))) && (((z.spanX != -1) || (z.spanY != -1))))
        {
          int k = 0;
          if (z.spanY != -1) {
            k = z.spanY;
          }
          int i1 = 0;
          if (z.spanX != -1) {
            i1 = z.spanX;
          }
          for (int ii = -i1; ii < i1 + 1; ii++) {
            for (int jj = -k; jj < k + 1; jj++) {
              addToTile(
                z.tileX + 
                ii, 
                z.tileY + 
                jj, z);
            }
          }
        }
        if (z.type == 4)
        {
          GameObject zz = (GameObject)level.objects.elementAt(j);
          zz.renderer.select(0);
        }
        if (z.type == 9) {
          // A type 9 object gets a 5 by 5 field: the 16 border cells get type 668, and the inner 3
          // by 3, its own cell included, get type 669.
          for (int k = -2; k < 3; k++) {
            for (int i1 = -2; i1 < 3; i1++)
            {
              GameObject b = null;
              if ((k == -2) || (k == 2) || (i1 == -2) || (i1 == 2)) {
                b = new GameObject(668);
              } else {
                b = new GameObject(669);
              }
              b.index = level.objectCount;
              level.objectCount += 1;
              
              level.objects.insertElementAt(b, b.index);
              
              addToTile(z.tileX + k, z.tileY + i1, b);
            }
          }
        }
        // A type 12 object takes the tile and the looping flag saved for its index by opcodes -19
        // and -20, so objects a script has moved stay where it left them.
        if (z.type == 12)
        {
          z.renderer.select(0);
          z.renderer.setIndex(0);
          for (int k = 0; k < this.playerSpawns[this.currentLevel].size(); k++)
          {
            Sprite b = (Sprite)this.playerSpawns[this.currentLevel].elementAt(k);
            if (b.level == z.index)
            {
              z.tileX = b.x;
              z.tileY = b.y;
              z.pixelX = (b.x * level.tileSize);
              z.pixelY = (b.y * level.tileSize);
            }
          }
          for (int k = 0; k < this.enemySpawns[this.currentLevel].size(); k++)
          {
            Sprite b = (Sprite)this.enemySpawns[this.currentLevel].elementAt(k);
            if (b.level == z.index) {
              z.looping = b.visible;
            }
          }
        }
        // The type 10 marker places the player at its pixels and is not put in the collision map
        // itself.
        if (z.type == 10)
        {
          this.selectedIndex = j;
          this.player.pixelX = z.pixelX;
          this.player.pixelY = z.pixelY;
          this.player.snapToGrid();
          this.player.looping = true;
        }
        else
        {
          // A type 11 placeholder is swapped, at the same list position, for the follower with the
          // same text, which takes its pixels. The placeholder is not put in the collision map.
          if (z.type == 11)
          {
            for (int k = 0; k < this.monsters.size(); k++)
            {
              GameObject zz = (GameObject)this.monsters.elementAt(k);
              if (z.text.equals(zz.text))
              {
                zz.pixelX = z.pixelX;
                zz.pixelY = z.pixelY;
                zz.renderer.setIndex(z.health);
                level.objects.removeElementAt(j);
                level.objects.insertElementAt(zz, j);
                break;
              }
            }
          }
          else if ((((z.type == 3) || (z.type == 7) || (z.type == 6))) && (((z.spanX != -1) || (z.spanY != -1)))) {} else {
            // Spanning objects were already placed above; every other object takes its own cell.
            addToTile(z.tileX, z.tileY, z);
          }
        }
      }
    }
    catch (Exception e) {}
    // Images are loaded once; the bar's second half moves only for level 0.
    if (sprites == null)
    {
      sprites = new Image[this.imageCount];
      for (int j = 0; j < this.imageCount; j++)
      {
        if (this.currentLevel == 0) {
          drawProgressBar(5, 50 + j * 50 / this.imageCount);
        }
        sprites[j] = PackedResourceFile.loadImage(
          
          GameController.imagesArchive, 
          
          level.tileOffset + j);
      }
    }
    // On a revisit, pickups whose key item is already held are taken off the map again.
    if (this.levelLoaded[i]) {
      refreshVisibleTriggers();
    }
    this.levelLoaded[i] = true;
  }
  
  /**
   * One game turn. An open battle comes first; nothing else happens while a text box is open
   * (talking); then the script runs, then the player's step. A step that returns true while no battle
   * or script is active starts a random battle.
   */
  public final void updateTurn()
  {
    if (this.battleOpen)
    {
      this.battle.update();
      return;
    }
    if (this.player.talking) {
      return;
    }
    if (this.scripted) {
      runEventScript();
    }
    if (!this.player.step()) {
      return;
    }
    if ((this.battleOpen) || (this.scripted)) {
      return;
    }
    // A random encounter is a throwaway type 9 object with triggerId -1. It has 1 or 2 enemies;
    // for example, a roll of 7 gives 7 % 2 + 1 = 2.
    GameObject z = new GameObject(9);
    z.triggerId = -1;
    int k = BattleScene.nextRandomInt() % 2 + 1;
    z.enemyIds = new int[k];
    for (int j = 0; j < k; j++)
    {
      int n;
      // Each enemy id is nextRandomInt() % 6, rolled again while it equals 2.
      for (n = BattleScene.nextRandomInt() % 6; n == 2; n = BattleScene.nextRandomInt() % 6) {}
      z.enemyIds[j] = n;
    }
    z.looping = false;
    z.visible = true;
    z.variant = this.mode;
    // Item 22 gives level 2 and item 12 gives level 1, checked in that order.
    if (hasItem(22)) {
      z.level = 2;
    } else if (hasItem(12)) {
      z.level = 1;
    } else
      z.level = 0;
    this.battleOpen = true;
    Screen.setHud(null, null);
    this.battle = new BattleScene(this, z);
  }
  
  /**
   * Runs one step of currentEvent's script, a flat list of Integers in items with
   * state.selectedIndex as the read cursor. Pending waits are checked first, in this order:
   * gathering, formation, timed delay, bounce, path walk; while one is active, no opcode runs.
   * Otherwise one opcode is read, its operands follow it, and the shared increment at the end
   * moves past the last one. Reaching items.size() ends the script. Unknown values, non-negative
   * ones included, are skipped one int at a time. Any exception, such as a bad object index, is
   * swallowed.
   */
  private void runEventScript()
  {
    try
    {
      // Opcode -18 wait: every follower walks toward the player. A false result from moveToward
      // counts as arrived, and the wait ends only when all have arrived.
      if (this.state.finished)
      {
        boolean[] arrayOfBoolean = new boolean[this.monsters.size()];
        for (int i = 0; i < this.monsters.size(); i++)
        {
          GameObject z = (GameObject)this.monsters.elementAt(i);
          if (!z.moveToward(this.player.pixelX, this.player.pixelY, true)) {
            arrayOfBoolean[i] = true;
          }
        }
        int n = 1;
        for (int i = 0; i < this.monsters.size(); i++) {
          if (!arrayOfBoolean[i]) {
            n = 0;
          }
        }
        if (n != 0)
        {
          this.state.finished = false;
          this.pathDrawing = false;
        }
        return;
      }
      // Opcode -4 wait: from the player's cell, each follower walks to a fixed offset chosen by
      // its name: one tile right, left, up, or up and left. Every follower must match one of the
      // four names for the wait to end; then all their renderers get index 1.
      if (this.state.escaped)
      {
        boolean[] arrayOfBoolean = new boolean[this.monsters.size()];
        this.pathDrawing = true;
        for (int i = 0; i < this.monsters.size(); i++)
        {
          GameObject z = (GameObject)this.monsters.elementAt(i);
          if (z.text.equals(GameController.cixiName)) {
            if (!z.moveToward(this.player.pixelX + 1 * level.tileSize, this.player.pixelY, true)) {
              arrayOfBoolean[i] = true;
            }
          } else if (z.text.equals(GameController.nicoledeName)) {
            if (!z.moveToward(this.player.pixelX - 1 * level.tileSize, this.player.pixelY, true)) {
              arrayOfBoolean[i] = true;
            }
          } else if (z.text.equals(GameController.hebusName)) {
            if (!z.moveToward(this.player.pixelX, this.player.pixelY - 1 * level.tileSize, true)) {
              arrayOfBoolean[i] = true;
            }
          }
          else if ((z.text.equals(GameController.cianName)) && 
            (!z.moveToward(this.player.pixelX - 1 * level.tileSize, this.player.pixelY - 1 * level.tileSize, true))) {
            arrayOfBoolean[i] = true;
          }
        }
        int n = 1;
        for (int i = 0; i < this.monsters.size(); i++) {
          if (!arrayOfBoolean[i]) {
            n = 0;
          }
        }
        if (n != 0)
        {
          this.state.escaped = false;
          for (int i = 0; i < this.monsters.size(); i++)
          {
            GameObject z = (GameObject)this.monsters.elementAt(i);
            z.renderer.setIndex(1);
          }
        }
        return;
      }
      // Opcode -3 wait: gold holds a delay in tenths of a second. With gold 5, the script resumes
      // once more than 500 ms have passed since startTime. currentTime stays 0 until enableClock
      // has run.
      if (this.state.gold != 0)
      {
        if (currentTime() - this.state.startTime > this.state.gold * 100)
        {
          this.state.gold = 0;
          return;
        }
        return;
      }
      // Opcode -10 bounce: 4 frames moving up 1 px each, then 4 frames down, then done, 8 frames
      // in all. The player moves screenY rather than pixelY.
      if (this.state.lastAction != -1)
      {
        if (this.selectedIndex == this.state.lastAction)
        {
          if (this.state.timer < 4) {
            this.player.screenY -= 1;
          } else if (this.state.timer < 8) {
            this.player.screenY += 1;
          } else
            this.state.lastAction = -1;
        }
        else
        {
          GameObject z = (GameObject)level.objects.elementAt(this.state.lastAction);
          if (this.state.timer < 4) {
            z.pixelY -= 1;
          } else if (this.state.timer < 8) {
            z.pixelY += 1;
          } else
            this.state.lastAction = -1;
        }
        // timer counts the frames of the bounce; opcode -10 resets it.
        this.state.timer += 1;
        return;
      }
      // Opcode -1 walk: attackPower and defense hold the target x and y in pixels, experience the
      // waypoints read so far, and speed the waypoint count.
      if (this.state.targetIndex != -1)
      {
        // The player is steered one direction at a time: 3 while its x is larger than the target,
        // 2 while smaller, 1 while its y is smaller, 0 while larger. Nothing new is asked while it
        // is still moving.
        if (this.selectedIndex == this.state.targetIndex)
        {
          if (this.player.moving) {
            return;
          }
          if (this.player.pixelX > this.state.attackPower)
          {
            this.player.setDirection(3, false);
            return;
          }
          if (this.player.pixelX < this.state.attackPower)
          {
            this.player.setDirection(2, false);
            return;
          }
          if (this.player.pixelY < this.state.defense)
          {
            this.player.setDirection(1, false);
            return;
          }
          if (this.player.pixelY > this.state.defense)
          {
            this.player.setDirection(0, false);
            return;
          }
          // On arrival, the next x,y pair is read unless all speed waypoints are used. Example:
          // [-1, 4, 2, 32, 0, 32, 48] sends object 4 to (32, 0), then to (32, 48), then ends the
          // walk.
          if (this.state.experience == this.state.speed)
          {
            this.state.targetIndex = -1;
            return;
          }
          this.state.attackPower = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();this.state.selectedIndex += 1;
          this.state.defense = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();this.state.selectedIndex += 1;
          this.state.experience += 1;
          
          return;
        }
        this.state.attacker = ((GameObject)level.objects.elementAt(this.state.targetIndex));
        // Other objects use moveToward, where a false result means arrived. The third argument is
        // true only for type 8 objects.
        if (!this.state.attacker.moveToward(
          this.state.attackPower, this.state.defense, this.state.attacker.type == 8))
        {
          if (this.state.experience == this.state.speed) {
            this.state.targetIndex = -1;
            return;
          }
          this.state.attackPower = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();this.state.selectedIndex += 1;
          this.state.defense = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();this.state.selectedIndex += 1;
          this.state.experience += 1;
          
          return;
        }
        // A walking type 12 object is registered again in the collision map each time it lands
        // exactly on a tile. It is first removed from the cell named by its old tileX and tileY.
        if ((this.state.attacker.type == 12) && 
          (this.state.attacker.pixelX % level.tileSize == 0) && 
          (this.state.attacker.pixelY % level.tileSize == 0))
        {
          removeFromTile(this.state.attacker.tileX, this.state.attacker.tileY, this.state.attacker, 0);this.state.attacker.tileX = (this.state.attacker.pixelX / level.tileSize);
          this.state.attacker.tileY = (this.state.attacker.pixelY / level.tileSize);
          addToTile(this.state.attacker.tileX, this.state.attacker.tileY, this.state.attacker);
        }
        return;
      }
      else if (((GameObject)this.currentEvent).items.size() == this.state.selectedIndex)
      {
        // End of script: the HUD labels come back and the player's renderer is reset to its
        // direction. currentEvent keeps pointing at the finished event.
        this.scripted = false;
        Screen.setHud(GameController.manageLabel, GameController.menuLabel);
        this.state = null;
        this.player.renderer.select(this.player.direction);
        this.player.renderer.setIndex(0);
      }
      else
      {
        int n = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
        switch (n)
        {
        // -22 n: sets mode to n when mode is -1, and otherwise back to -1. The operand is consumed
        // either way, and this case moves the cursor itself and returns.
        case -22: 
          this.state.selectedIndex += 1;
          if (this.mode == -1) {
            this.mode = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          } else {
            this.mode = -1;
          }
          this.state.selectedIndex += 1;
          return;
        // -21 n: the operand is read and ignored, and track 5 plays.
        case -21: 
          this.state.selectedIndex += 1;
          ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          GameController.music.play((byte) 5, 1);
          break;
        // -20 object: saves that object's looping flag in enemySpawns for this level, for
        // loadLevel and saveGame.
        case -20: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          GameObject b = (GameObject)level.objects.elementAt(n2);
          this.enemySpawns[this.currentLevel].addElement(new Sprite(this, b.index, b.looping));
          break;
        }
        // -19 object: saves that object's tile in playerSpawns for this level.
        case -19: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          GameObject b = (GameObject)level.objects.elementAt(n2);
          this.playerSpawns[this.currentLevel].addElement(new Sprite(this, b.index, b.tileX, b.tileY));
          break;
        }
        case -18: 
          this.state.finished = true;
          break;
        // -17 object, a, b: calls select(a) and setIndex(b) on its renderer and clears reverse,
        // which stops drawEntity advancing a type 12 animation.
        case -17: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          GameObject b = (GameObject)level.objects.elementAt(n2);
          this.state.selectedIndex += 1;
          int m = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          b.renderer.select(m);
          this.state.selectedIndex += 1;
          int i1 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          b.renderer.setIndex(i1);
          b.reverse = false;
          break;
        }
        // -16 object: clears reverse only.
        case -16: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          GameObject b = (GameObject)level.objects.elementAt(n2);
          b.reverse = false;
          break;
        }
        // -15 object: opens a battle against that object. This case moves the cursor past the
        // operand and returns, so the script resumes with the next int after the battle.
        case -15: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          this.battleOpen = true;
          Screen.setHud(null, null);
          this.state.selectedIndex += 1;
          this.battle = new BattleScene(this, 
            (GameObject)level.objects.elementAt(n2));
          return;
        }
        // -14 object and -13 object clear and set looping, which decides whether drawEntity draws
        // the object. Naming the type 10 marker affects the player instead.
        case -14: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          GameObject b = (GameObject)level.objects.elementAt(n2);
          if (b.type == 10) {
            b = this.player;
          }
          b.looping = false;
          break;
        }
        case -13: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          GameObject b = (GameObject)level.objects.elementAt(n2);
          if (b.type == 10) {
            b = this.player;
          }
          b.looping = true;
          break;
        }
        // -12 object, a: calls select(a) and sets reverse, so drawEntity advances a type 12
        // animation every speed frames.
        case -12: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          GameObject b = (GameObject)level.objects.elementAt(n2);
          this.state.selectedIndex += 1;
          int i1 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          b.renderer.select(i1);
          b.reverse = true;
          break;
        }
        // -11 and -8 unlock and lock input. checkTile refuses every move while a script runs with
        // input locked.
        case -11: 
          this.inputEnabled = true;
          break;
        // -10 object: starts the bounce wait for that object, or for the player when the index
        // equals selectedIndex.
        case -10: 
          this.state.selectedIndex += 1;
          this.state.lastAction = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          this.state.timer = 0;
          
          break;
        // -9 turns on follower drawing.
        case -9: 
          this.pathDrawing = true;
          break;
        case -8: 
          this.inputEnabled = false;
          break;
        // Warp. currentTile becomes this event and destinationLevel is taken from the same script.
        // The fade loads that level at step 10 when innPrice is 0.
        case -6: 
          this.state.selectedIndex += 1;
          this.currentTile = this.currentEvent;
          this.currentTile.destinationLevel = ((Integer)((GameObject)this.currentTile).items.elementAt(this.state.selectedIndex)).intValue();
          
          this.fadeStep = 0;
          break;
        // -5 object: opens that object's dialog. defender records the speaker, so handleFire pages
        // through its messages.
        case -5: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          GameObject b = (GameObject)level.objects.elementAt(n2);
          this.state.defender = b;
          startDialog(b);
          break;
        }
        // -4: every follower jumps to the player's pixels, then the formation wait begins.
        case -4: 
          for (int ii = 0; ii < this.monsters.size(); ii++)
          {
            GameObject zz = (GameObject)this.monsters.elementAt(ii);
            zz.pixelX = this.player.pixelX;
            zz.pixelY = this.player.pixelY;
          }
          this.state.escaped = true;
          break;
        // -3 n: starts a delay of n times 100 ms.
        case -3: 
          this.state.selectedIndex += 1;
          this.state.gold = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          this.state.startTime = currentTime();
          break;
        // -2 object, k: for the player, k goes to select; for any other object, to setIndex.
        case -2: 
        {
          this.state.selectedIndex += 1;
          int n2 = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          this.state.selectedIndex += 1;
          int k = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          GameObject zz;
          if (this.selectedIndex == n2)
          {
            this.player.renderer.select(k);
          }
          else
          {
            zz = (GameObject)level.objects.elementAt(n2);
            zz.renderer.setIndex(k);
          }
          break;
        }
        // -1 object, count, x, y: starts a walk. experience starts at 1 because the first waypoint
        // is read here.
        case -1: 
          this.state.selectedIndex += 1;
          this.state.targetIndex = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          this.state.experience = 0;
          this.state.selectedIndex += 1;
          this.state.speed = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          this.state.selectedIndex += 1;
          this.state.attackPower = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          this.state.selectedIndex += 1;
          this.state.defense = ((Integer)((GameObject)this.currentEvent).items.elementAt(this.state.selectedIndex)).intValue();
          
          this.state.experience += 1;
          break;
        default: 
          break;
        }
      }
      // The script may have ended above, so the cursor moves only while state exists; it steps
      // past the last int read.
      if (this.state != null) {
        this.state.selectedIndex += 1;
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Takes an object out of cell (i, j); cells outside the map or empty are left alone. In a shared
   * cell, b is removed, or with b null, the objects of type n. When one object remains, the cell
   * points straight at it again, and the ObjectList is emptied but stays in level.objects. A cell
   * holding a single object is set to -1 whatever b and n are.
   */
  public static void removeFromTile(int i, int j, GameObject b, int n)
  {
    if ((i < 0) || 
      (j < 0) || 
      (i > 
      level.mapWidth - 1) || (j > level.mapHeight - 1)) {
      return;
    }
    try
    {
      int n2;
      if ((n2 = LevelLoader.collisionMap[i][j]) == -1) {
        return;
      }
      GameObject z = (GameObject)level.objects.elementAt(n2);
      if (z.type == 666)
      {
        ObjectList q = (ObjectList)level.objects.elementAt(n2);
        int k;
        if (b == null)
        {
          for (k = 0; k < q.objects.size(); k++)
          {
            GameObject zz = (GameObject)q.objects.elementAt(k);
            if (zz.type == n) {
              q.objects.removeElementAt(k);
            }
          }
        }
        else
        {
          q.objects.removeElement(b);
        }
        if (q.objects.size() == 1)
        {
          LevelLoader.collisionMap[i][j] = ((GameObject)q.objects.elementAt(0)).index;
          q.objects.removeAllElements();
        }
      }
      else
      {
        LevelLoader.collisionMap[i][j] = -1;
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Puts b into cell (i, j), ignoring cells outside the map; an empty cell takes b.index. The
   * first time a cell is shared it becomes an ObjectList. Example: the cell holds 12, objectCount
   * is 50 and b.index is 30, so a new list with index 50 holds [12, 30], the cell becomes 50 and
   * objectCount 51. A cell whose index leads to a null entry is left as it is, and b is not added.
   */
  private void addToTile(int i, int j, GameObject b)
  {
    try
    {
      if ((i < 0) || 
        (j < 0) || 
        (i > 
        level.mapWidth - 1) || (j > level.mapHeight - 1)) {
        return;
      }
      int n;
      if ((n = LevelLoader.collisionMap[i][j]) != -1)
      {
        GameObject z = (GameObject)level.objects.elementAt(n);
        if (z == null) {
          return;
        }
        ObjectList zz = null;
        if (z.type == 666) {
          zz = (ObjectList)level.objects.elementAt(n);
        } else {
          zz = new ObjectList(this);
          
          zz.objects.addElement((GameObject)level.objects.elementAt(n));
          zz.index = level.objectCount;
          level.objectCount += 1;
          LevelLoader.collisionMap[i][j] = zz.index;
          level.objects.insertElementAt(zz, zz.index);
        }
        zz.objects.addElement(b);
      }
      else
      {
        LevelLoader.collisionMap[i][j] = b.index;
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Handles the cell at offset (i, j) from the player's tile. Returns true when some object there
   * answered false from processEvent. In a shared cell the objects are asked in order, and the
   * short-circuit && stops asking at the first false. An empty cell clears the player's blocked,
   * chasing and alerted flags. A locked script, an index outside collisionMap or any exception
   * returns false.
   */
  public final boolean checkTile(int i, int j)
  {
    try
    {
      if ((this.scripted) && (!this.inputEnabled)) {
        return false;
      }
      int n;
      if ((n = LevelLoader.collisionMap[this.player.tileX + i][this.player.tileY + j]) != -1)
      {
        GameObject z = (GameObject)level.objects.elementAt(n);
        boolean bool = true;
        if (z.type == 666)
        {
          ObjectList q = (ObjectList)level.objects.elementAt(n);
          for (int k = 0; k < q.objects.size(); k++)
          {
            GameObject zz = (GameObject)q.objects.elementAt(k);
            bool = (bool) && (processEvent(zz));
          }
        }
        else
        {
          bool = processEvent(z);
        }
        if (!bool) {
          return true;
        }
      }
      else
      {
        this.player.blocked = false;
        this.player.chasing = false;
        this.player.alerted = false;
      }
    }
    catch (Exception e) {}
    return false;
  }
  
  /**
   * Applies the effect of an object the player walks into. Returns false for shop, inn, door,
   * battle, dialog and a looping type 12 object, and true for the rest, types with no case and any
   * exception included.
   */
  private boolean processEvent(GameObject z)
  {
    try
    {
      switch (z.type)
      {
      // Pickup spot; items[itemIndex] is the item. It is handled only while looping, i.e. still
      // present. It is taken off the map and filed by type: 5 into keyItems (what hasItem checks),
      // 13 and 14 into inventory, 15 into equipment. A message is shown and input stays locked
      // until fire.
      case 16: 
        if (!z.looping) {
          return true;
        }
        GameObject zz = (GameObject)this.items.elementAt(z.itemIndex);
        

        removeFromTile(z.tileX, z.tileY, z, 0);
        switch (zz.type)
        {
        case 5: 
          this.player.keyItems.addElement(zz);
          break;
        case 13: 
        case 14: 
          this.player.inventory.addElement(zz);
          break;
        case 15: 
          this.player.equipment.addElement(zz);
        }
        this.currentTile = zz;
        this.showingMessage = true;
        this.inputEnabled = false;
        return true;
      // A type 5 object lying on the map is itself the key item: it leaves its cell and goes into
      // keyItems.
      case 5: 
        removeFromTile(z.tileX, z.tileY, z, 0);
        this.player.keyItems.addElement(z);
        return true;
      // Shop and inn (type 2) open at menu state 0 with the cursor at 0. The inn also keeps itself
      // in currentTile for its price.
      case 17: 
        this.shopOpen = true;
        this.menuState = 0;
        this.menuCursor = 0;
        Screen.setHud(GameController.backLabel, GameController.menuLabel);
        return false;
      case 2: 
        this.innOpen = true;
        this.currentTile = z;
        this.menuState = 0;
        this.menuCursor = 0;
        Screen.setHud(GameController.backLabel, GameController.menuLabel);
        
        return false;
      // Door. Passes when every requiredSpeakers object has finished its dialog (flipped) or been
      // spoken to in this level (triggerIds), and item requiredItem is held if set. Passing starts the
      // fade, which warps at step 10. Otherwise the event lockedEvent is tried.
      case 6: 
        boolean bool = true;
        if (z.requiredSpeakers != null) {
          for (int i = 0; i < z.requiredSpeakers.length; i++)
          {
            GameObject b = (GameObject)level.objects.elementAt(z.requiredSpeakers[i]);
            if ((!b.flipped) && 
              (!this.triggerIds[this.currentLevel].contains(
              new Integer(z.requiredSpeakers[i])))) {
              bool = false;
            }
          }
        }
        if ((bool) && (z.requiredItem != -1)) {
          bool = hasItem(z.requiredItem);
        }
        if (bool)
        {
          this.currentTile = z;
          this.fadeStep = 0;
          this.inputEnabled = false;
          return false;
        }
        if (z.lockedEvent != -1) {
          tryStartEvent((GameObject)level.objects.elementAt(z.lockedEvent));
        }
        return false;
      // Type 9 opens a battle with this object. With an empty party, the party screen opens
      // instead, so members can be chosen first.
      case 9: 
        if (this.party.size() == 0)
        {
          openMenu();
          this.menuState = 2;
          return false;
        }
        this.battleOpen = true;
        Screen.setHud(null, null);
        this.battle = new BattleScene(this, z);
        return false;
      // A type 12 object answers false only while looping.
      case 12: 
        if (z.looping) {
          return false;
        }
        return true;
      case 3: 
        this.currentTile = z;
        startDialog(this.currentTile);
        return false;
      // The blockers placed by loadLevel each set exactly one of blocked, chasing and alerted,
      // which render shows as effect 2, 55 or 56.
      case 667: 
        this.player.blocked = true;
        this.player.chasing = false;
        this.player.alerted = false;
        return true;
      case 668: 
        this.player.blocked = false;
        this.player.chasing = true;
        this.player.alerted = false;
        return true;
      case 669: 
        this.player.blocked = false;
        this.player.alerted = true;
        this.player.chasing = false;
        return true;
      // One-shot event, ignored once it is in doneIds. A disabled event is recorded there and its
      // cells removed, over the same (2 * spanX + 1) by (2 * spanY + 1) area that loadLevel
      // registered.
      case 7: 
        if (this.doneIds[this.currentLevel].contains(
          new Integer(z.index))) {
          return true;
        }
        if (!tryStartEvent(z)) {
          return true;
        }
        if (!z.enabled)
        {
          this.doneIds[this.currentLevel].addElement(new Integer(
            z.index));
          if ((z.spanX == -1) && (z.spanY == -1))
          {
            removeFromTile(z.tileX, z.tileY, z, 0);
            return true;
          }
          int i = 0;
          if (z.spanY != -1) {
            i = z.spanY;
          }
          int j = 0;
          if (z.spanX != -1) {
            j = z.spanX;
          }
          for (int k = -j; k < j + 1; k++) {
            for (int m = -i; m < i + 1; m++) {
              removeFromTile(
                z.tileX + 
                k, 
                z.tileY + 
                m, z, 0);
            }
          }
        }
        return true;
      }
    }
    catch (Exception e) {}
    return true;
  }
  
  /**
   * Matches player.keyItems by object index, not by list position.
   */
  private boolean hasItem(int i)
  {
    for (int j = 0; j < this.player.keyItems.size(); j++)
    {
      GameObject z = (GameObject)this.player.keyItems.elementAt(j);
      if (z.index == i) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Opens a text box for z's messages. player.talking serves as the open-box flag: it stops movement
   * in handleInput and makes updateTurn return early. A solid speaker is recorded in triggerIds so
   * door checks can see it has been spoken to.
   */
  private void startDialog(GameObject z)
  {
    // Integrity check against the value unpacked at startup
    if (seedLongA != hashString(hashKeys[1]) - 
      timer) {
      // On mismatch the box is not opened and talking is left unchanged.
      return;
    }
    // level 0 starts at the first message. talking is set before the text, and render shows the
    // box once count has waited five frames.
    this.textState = new MenuOption(this);
    this.textState.level = 0;
    this.player.talking = true;
    if (z.solid) {
      this.triggerIds[this.currentLevel].addElement(new Integer(z.index));
    }
    setDialogText(z);
  }
  
  /**
   * Reads z.messages at textState.level. "Reponse" marks a line spoken with the player's portrait.
   * "Question" marks a line with the portrait given by an optional following "ImageN" line, or
   * with none. Example: ["Question", "Image120", "Hello"] sets portrait to 120 and shows
   * "Hello". Marker lines are never shown as text.
   */
  private void setDialogText(GameObject z)
  {
    if (((String)z.messages.elementAt(
      this.textState.level)).equals("Reponse"))
    {
      this.textState.playerSpeaks = true;
      this.textState.level += 1;
      this.textState.portrait = 0;
    }
    else if (((String)z.messages.elementAt(
      this.textState.level)).startsWith("Question"))
    {
      this.textState.playerSpeaks = false;
      this.textState.level += 1;
      if (((String)z.messages.elementAt(
        this.textState.level)).startsWith("Image"))
      {
        String s = ((String)z.messages.elementAt(this.textState.level)).substring("Image".length(), ((String)z.messages.elementAt(this.textState.level)).length());
        

        this.textState.portrait = Integer.parseInt(s);
        this.textState.level += 1;
      }
      else
      {
        this.textState.portrait = -1;
      }
    }
    // A portrait takes 50 pixels of width, so on a 176-pixel screen lines wrap at 126 with one and
    // at 176 without. A line with no marker keeps the speaker and portrait of the line before it,
    // because playerSpeaks and portrait are not reset.
    int j = this.textState.portrait == -1 ? 0 : 50;
    this.textState.firstLine = 0;
    this.textState.labels = GameController.wrapText((String)z.messages.elementAt(this.textState.level), GameController.screenWidth - j);
  }
  
  /**
   * Draws one frame, back to front: map layers 0 and 1, followers, cell objects, player, layer 2,
   * the player's effect, dialog box, fade, banner and overlays. An open battle paints alone. n
   * records the stage reached, so an exception prints it as the draw error. The fade, the dialog
   * delay and the banner timer also advance here, once per frame.
   */
  public final void render()
  {
    // Integrity check against the value unpacked at startup
    if (seedG != hashString(hashKeys[12]) - timer) {
      return;
    }
    int n = 0;
    try
    {
      n = 1;
      if (this.battleOpen)
      {
        this.battle.paint();
        return;
      }
      // Outside battle the BattleScene is dropped, so a closed battle is let go on the next
      // overworld frame.
      this.battle = null;
      Screen.screenGraphics.setColor(GameController.blackColor);
      Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
      n = 2;
      level.drawLayer(0);
      level.drawLayer(1);
      n = 3;
      int m = 0;
      // Followers are drawn in order of screen y. The player is drawn just before the first
      // follower whose stored y exceeds the player's pixelY, and m notes that the player is
      // already drawn.
      if (this.pathDrawing)
      {
        this.pathNodes = new int[this.monsters.size()][3];
        for (int k = 0; k < this.monsters.size(); k++)
        {
          GameObject z = (GameObject)this.monsters.elementAt(k);
          this.pathNodes[k][0] = z.renderer.getValue();
          this.pathNodes[k][1] = (z.pixelX + this.camera.offsetX);
          this.pathNodes[k][2] = (z.pixelY + this.camera.offsetY);
        }
        quickSort(0, this.pathNodes.length - 1, this.pathNodes);
        for (int k = 0; k < this.monsters.size(); k++)
        {
          if ((m == 0) && (this.player.pixelY < this.pathNodes[k][2]))
          {
            this.player.draw();
            m = 1;
          }
          // Followers are drawn one tile higher than their position, shifted by the camera.
          drawImage(
            sprites[(this.pathNodes[k][0] - level.tileOffset)], this.pathNodes[k][1] - this.camera.x * level.tileSize, this.pathNodes[k][2] - this.camera.y * level.tileSize - level.tileSize);
        }
      }
      n = 4;
      // frameCounter cycles from 0 to 199 and paces type 12 animations in drawEntity.
      this.frameCounter += 1;
      if (this.frameCounter == 200) {
        this.frameCounter = 0;
      }
      // Cells run from -1 to one past the camera size, but only cells with non-negative k and i
      // inside the map are drawn. Their objects are drawn at the screen cell (k, i).
      for (int k = -1; k < this.camera.row + 1; k++) {
        for (int i = -1; i < this.camera.column + 1; i++) {
          if ((k >= 0) && (
            (i >= 0) && 
            (k <= 
            level.mapWidth - 1) && (i <= level.mapHeight - 1)) && 
            (this.camera.x + k <= 
            level.mapWidth - 1) && (this.camera.y + i <= level.mapHeight - 1))
          {
            n = 41;
            int j;
            if ((j = LevelLoader.collisionMap[(this.camera.x + k)][(this.camera.y + i)]) != -1)
            {
              n = 42;
              GameObject z = (GameObject)level.objects.elementAt(j);
              if (z != null) {
                if (z.type == 666)
                {
                  n = 43;
                  ObjectList q = (ObjectList)level.objects.elementAt(j);
                  for (int i1 = 0; i1 < q.objects.size(); i1++)
                  {
                    n = 44;
                    GameObject zz = (GameObject)q.objects.elementAt(i1);
                    drawEntity(zz, k, i);
                  }
                }
                else
                {
                  n = 45;
                  drawEntity(z, k, i);
                }
              }
            }
          }
        }
      }
      n = 5;
      if (m == 0) {
        this.player.draw();
      }
      n = 6;
      level.drawLayer(2);
      n = 7;
      // Only one effect is drawn: blocked first, then chasing, then alerted.
      if (this.player.blocked)
      {
        this.player.drawEffect(2);
      }
      else if (this.player.chasing)
      {
        this.player.drawEffect(55);
      }
      else if (this.player.alerted) {
        this.player.drawEffect(56);
      }
      n = 8;
      if (this.player.talking)
      {
        int height = 0;
        // A new message waits five frames, with the box hidden, before it is drawn.
        if (this.textState.count < 5) {
          this.textState.count += 1;
        }
        else
        {
          // The box is a strip along the bottom: a left end, a centre piece and a right end, with
          // fill tiles repeated in between.
          for (int k = controller.images[63].getWidth(); k < GameController.screenWidth / 2; k += controller.images[61].getWidth()) {
            drawImage(controller.images[61], k, GameController.screenHeight - controller.images[61].getHeight());
          }
          for (int i = GameController.screenWidth / 2; i < GameController.screenWidth - controller.images[65].getWidth(); i += controller.images[61].getWidth()) {
            drawImage(controller.images[62], i, GameController.screenHeight - controller.images[61].getHeight());
          }
          drawImage(controller.images[64], (GameController.screenWidth - controller.images[64].getWidth()) / 2, GameController.screenHeight - controller.images[63].getHeight());
          
          drawImage(controller.images[63], 0, GameController.screenHeight - controller.images[63].getHeight());
          drawImage(controller.images[65], GameController.screenWidth - controller.images[65].getWidth(), GameController.screenHeight - controller.images[63].getHeight());
          
          if (this.textState.playerSpeaks)
          {
            drawImage(sprites[(this.player.textPortrait - level.tileOffset)], 14, GameController.screenHeight - controller.images[63].getHeight() + 14);

          }
          else if (this.textState.portrait != -1)
          {
            drawImage(sprites[(this.textState.portrait - level.tileOffset)], 14, GameController.screenHeight - controller.images[63].getHeight() + 14);

          }
          else
          {
            // Without a portrait the text moves 40 pixels left, from x 50 to x 10.
            height = -40;
          }
          // Shows up to 3 lines starting at firstLine.
          for (int i = 0; (i < 3) && (i + this.textState.firstLine < this.textState.labels.length); i++) {
            Screen.drawText(this.textState.labels[(this.textState.firstLine + i)], 50 + height, GameController.screenHeight - controller.images[63].getHeight() + 8 + 14 * i + 14, GameController.whiteColor);
          }
        }
      }
      n = 9;
      // Steps 0 to 9 grow black bars from all four edges by a tenth of half the screen per step;
      // steps 10 to 19 shrink them again, and step 20 ends the fade. With a 208-pixel height each
      // bar grows 10 pixels a step, so step 5 draws top and bottom bars 50 pixels tall.
      if (this.fadeStep != -1)
      {
        Screen.screenGraphics.setColor(GameController.blackColor);
        // Midpoint of the fade, with the screen fully covered. innPrice 0 means a warp: load
        // destinationLevel (unless it is -1) and place the player at slotP/slotQ when both are
        // set. A nonzero innPrice, as with the rest in confirmPayment, only fades.
        if ((this.fadeStep == 10) && (this.currentTile.innPrice == 0))
        {
          this.player.blocked = false;
          int i = 0;int i2 = 0;int j2 = 0;
          if ((this.currentTile.slotP != -1) && (this.currentTile.slotQ != -1))
          {
            i = 1;
            i2 = this.currentTile.slotP;
            j2 = this.currentTile.slotQ;
          }
          if (this.currentTile.destinationLevel != -1) {
            loadLevel(this.currentTile.destinationLevel);
          }
          if (i != 0)
          {
            this.player.pixelX = i2;
            this.player.pixelY = j2;
            this.player.snapToGrid();
          }
        }
        if (this.fadeStep < 10)
        {
          Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight / 2 / 10 * this.fadeStep);
          
          Screen.screenGraphics.fillRect(0, GameController.screenHeight - GameController.screenHeight / 2 / 10 * this.fadeStep, GameController.screenWidth, GameController.screenHeight / 2 / 10 * this.fadeStep);
          
          Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth / 2 / 10 * this.fadeStep, GameController.screenHeight);
          
          Screen.screenGraphics.fillRect(GameController.screenWidth - GameController.screenWidth / 2 / 10 * this.fadeStep, 0, GameController.screenWidth / 2 / 10 * this.fadeStep, GameController.screenHeight);

        }
        else if (this.fadeStep < 20)
        {
          int k = 20 - this.fadeStep;
          Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight / 2 / 10 * k);
          
          Screen.screenGraphics.fillRect(0, GameController.screenHeight - GameController.screenHeight / 2 / 10 * k, GameController.screenWidth, GameController.screenHeight / 2 / 10 * k);
          
          Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth / 2 / 10 * k, GameController.screenHeight);
          
          Screen.screenGraphics.fillRect(GameController.screenWidth - GameController.screenWidth / 2 / 10 * k, 0, GameController.screenWidth / 2 / 10 * k, GameController.screenHeight);

        }
        else
        {
          // -2 plus the increment below gives -1, the idle value. The landing cell is then
          // checked, so an object on it reacts at once.
          this.fadeStep = -2;
          if (!this.scripted) {
            this.inputEnabled = true;
          }
          checkTile(0, 0);
        }
        this.fadeStep += 1;
      }
      n = 10;
      if (this.messageTimer > 0)
      {
        drawBanner(GameController.screenHeight - 60, this.statusText);
        this.messageTimer -= 1;
      }
      if (this.menuOpen) {
        drawMenu();
      }
      if (this.shopOpen) {
        drawShop();
      }
      if (this.innOpen) {
        drawInn();
      }
      // The pickup message shows the item's text and icon until handleFire closes it.
      if (this.showingMessage) {
        drawMessage(new String[] {
        
          GameController.congratsText2, 
          
          GameController.obtainedOneText, 
          
          "" + this.currentTile.text }, this.currentTile.icon);
      }
      return;
    }
    catch (Exception ex)
    {
      Screen.drawText("draw error :" + n, 20, 20, GameController.whiteColor);
    }
  }
  
  /**
   * Draws one object of a cell at screen cell (i, j). Only looping objects are drawn, and type 3
   * is not. Type 12 objects are drawn at their pixel position, so they can stand between cells;
   * all others are drawn at the cell. Any exception, such as a speed of 0, skips the object.
   */
  private void drawEntity(GameObject z, int i, int j)
  {
    try
    {
      if (z.looping)
      {
        if (z.type == 3) {
          return;
        }
        if (z.type == 12)
        {
          drawImage(sprites[(z
            .renderer.getValue() - level.tileOffset)], z.pixelX + this.camera.offsetX - this.camera.x * level.tileSize, z.pixelY + this.camera.offsetY - this.camera.y * level.tileSize);
          if (z.reverse)
          {
            if (this.frameCounter % z.speed == 0) {
              z.renderer.advance();
            }
          }
        }
        else if (z.type == 16)
        {
          GameObject zz = (GameObject)this.items.elementAt(z.itemIndex);
          drawImage(sprites[(zz.icon - level.tileOffset)], i * level.tileSize + 
            
            this.camera.offsetX, j * level.tileSize + this.camera.offsetY);
        }
        else if (z.icon != -1)
        {
          drawImage(sprites[(z.icon - level.tileOffset)], i * level.tileSize + 
            
            this.camera.offsetX, j * level.tileSize + this.camera.offsetY);
        }
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Fire goes to the first open layer, in this order: pickup message, battle, shop, inn, menu,
   * then dialog. With none open, it does nothing.
   */
  public final void handleFire()
  {
    if (this.showingMessage)
    {
      this.showingMessage = false;
      this.inputEnabled = true;
      return;
    }
    if (this.battleOpen)
    {
      this.battle.advanceState();
      return;
    }
    if (this.shopOpen)
    {
      confirmShop();
      return;
    }
    if (this.innOpen)
    {
      confirmPayment();
      return;
    }
    if (this.menuOpen)
    {
      confirmMenu();
      return;
    }
    if (this.player.talking)
    {
      GameObject speaker;
      // A scripted dialog belongs to state.defender, set by opcode -5; an unscripted one belongs
      // to currentTile.
      if (this.scripted) {
        speaker = this.state.defender;
      } else {
        speaker = this.currentTile;
      }
      // Advance by one page of three lines
      this.textState.firstLine += 3;
      if (this.textState.firstLine >= this.textState.labels.length)
      {
        this.textState.level += 1;
        this.textState.count = 0;
        // After the last message the box closes and speaker.flipped is set, which doors (type 6)
        // read through requiredSpeakers.
        if (speaker.messages.size() == this.textState.level)
        {
          this.player.talking = false;
          speaker.flipped = true;
          return;
        }
        setDialogText(speaker);
      }
    }
  }
  
  // Sorts the rows by their third column (screen y)
  private void quickSort(int low, int high, int[][] nodes)
  {
    if (high > low)
    {
      // The last row is the pivot. left moves right past smaller rows and right moves left to a
      // row not larger; when they cross, the pivot is swapped into place between two recursive
      // halves. Example: y values 40, 10, 25 sort to 10, 25, 40.
      int[] pivot = nodes[high];
      int left = low - 1;
      int right = high;
      for (;;)
      {
        left++;
        if (isLower(nodes[left], pivot)) {
          continue;
        }
        while (right > 0)
        {
          right--;
          if (isLowerOrEqual(nodes[right], pivot)) {
            break;
          }
        }
        if (left >= right)
        {
          swap(left, high, nodes);
          quickSort(low, left - 1, nodes);
          quickSort(left + 1, high, nodes);
          return;
        }
        swap(left, right, nodes);
      }
    }
  }
  
  private static void swap(int i, int j, int[][] nodes)
  {
    int[] temp = nodes[i];
    nodes[i] = nodes[j];
    nodes[j] = temp;
  }
  
  private static boolean isLower(int[] node, int[] pivot)
  {
    if (node[2] < pivot[2]) {
      return true;
    }
    return false;
  }
  
  private static boolean isLowerOrEqual(int[] node, int[] pivot)
  {
    if (node[2] <= pivot[2]) {
      return true;
    }
    return false;
  }
  
  public final void drawImage(Image image, int x, int y)
  {
    Screen.drawImage(image, x, y);
  }
  
  /**
   * Directions go to the first open layer: menu, shop, inn, then battle. Otherwise the player
   * turns and walks only when input is enabled and no dialog or step is in progress.
   */
  public final void handleInput()
  {
    if (this.menuOpen)
    {
      navigateMenu();
      return;
    }
    if (this.shopOpen)
    {
      navigateShop();
      return;
    }
    if (this.innOpen)
    {
      navigateInn();
      return;
    }
    if (this.battleOpen)
    {
      this.battle.handleKey(this.controller.moveDirection);
      return;
    }
    if ((!this.inputEnabled) || 
      (this.player.talking) || 
      (this.player.moving)) {
      return;
    }
    this.player.setDirection(this.controller.moveDirection, true);
  }
  
  /**
   * Opens the main menu at state 0 with all cursors reset, and switches the HUD labels to back and
   * menu.
   */
  public final void openMenu()
  {
    this.menuOpen = true;
    this.menuCursor = 0;
    this.menuState = 0;
    this.memberCursor = 0;
    Screen.setHud(GameController.backLabel, GameController.menuLabel);
  }
  
  /**
   * moveDirection is compared as a raw value. State 0 moves menuCursor freely and uses only its
   * parity. State 1 cycles memberCursor with 2/3 over followers plus the player (index
   * monsters.size() is the player), and menuCursor with 0/1 over inventory, equipment and
   * keyItems. State 2 cycles memberCursor with 0/1. State 3 moves forward on 1/2 and back on 0/3.
   */
  private void navigateMenu()
  {
    switch (this.menuState)
    {
    case 0: 
      if (this.controller.moveDirection == 2) {
        this.menuCursor += 1;
      }
      if (this.controller.moveDirection == 3) {
        this.menuCursor -= 1;
      }
      break;
    case 1: 
      if (this.controller.moveDirection == 2)
      {
        this.memberCursor += 1;
        if (this.memberCursor == this.monsters.size() + 1) {
          this.memberCursor = 0;
        }
      }
      if (this.controller.moveDirection == 3)
      {
        this.memberCursor -= 1;
        if (this.memberCursor == -1) {
          this.memberCursor = this.monsters.size();
        }
      }
      if (this.controller.moveDirection == 0)
      {
        this.menuCursor -= 1;
        if (this.menuCursor == -1) {
          this.menuCursor = (this.player.inventory.size() + 
            this.player.equipment.size() + 
            this.player.keyItems.size() - 1);
        }
      }
      if (this.controller.moveDirection == 1)
      {
        this.menuCursor += 1;
        if (this.menuCursor == this.player.inventory.size() + 
          this.player.equipment.size() + 
          this.player.keyItems.size()) {
          this.menuCursor = 0;
        }
      }
      break;
    case 2: 
      if (this.controller.moveDirection == 1)
      {
        this.memberCursor += 1;
        if (this.memberCursor == this.monsters.size() + 1) {
          this.memberCursor = 0;
        }
      }
      if (this.controller.moveDirection == 0)
      {
        this.memberCursor -= 1;
        if (this.memberCursor == -1) {
          this.memberCursor = this.monsters.size();
        }
      }
      break;
    case 3: 
      if ((this.controller.moveDirection == 2) || 
      
        (this.controller.moveDirection == 1))
      {
        this.memberCursor += 1;
        if (this.memberCursor == this.monsters.size() + 1) {
          this.memberCursor = 0;
        }
      }
      if ((this.controller.moveDirection != 3) && 
      
        (this.controller.moveDirection != 0)) {
        break;
      }
      this.memberCursor -= 1;
      if (this.memberCursor == -1) {
        this.memberCursor = this.monsters.size();
      }
    }
  }
  
  /**
   * State 0: an even or odd cursor opens state 1 (items) or state 2 (party). State 1: only type 14
   * inventory entries and equipment lead to state 3. State 2: puts the chosen character into
   * party slot menuCursor unless it is already in the party, then moves to the next of 3 slots.
   * State 3: applies the item to the chosen character and removes it from the player's lists.
   */
  private void confirmMenu()
  {
    switch (this.menuState)
    {
    case 0: 
      // An even cursor opens items (state 1) and an odd one opens the party (state 2); for
      // example, a cursor of 3 gives state 2.
      this.menuState = (1 + this.menuCursor % 2);
      this.menuCursor = 0;
      break;
    case 1: 
      if (this.menuCursor < this.player.inventory.size())
      {
        GameObject zz = (GameObject)this.player.inventory.elementAt(this.menuCursor);
        if (zz.type == 14) {
          this.menuState = 3;
        }
      }
      else if (this.menuCursor < this.player.inventory.size() + this.player.equipment.size())
      {
        this.menuState = 3;
      }
      break;
    case 2: 
      // A character is refused when a member with the same text is already in any slot.
      boolean bool = true;
      for (int i = 0; i < this.party.size(); i++) {
        if (this.memberCursor < this.monsters.size())
        {
          if (((GameObject)this.monsters.elementAt(this.memberCursor)).text
            .equals(((GameObject)this.party.elementAt(i)).text)) {
            bool = false;
          }
        }
        else if (this.player.text.equals(((GameObject)this.party
          .elementAt(i)).text)) {
          bool = false;
        }
      }
      if (!bool) {
        break;
      }
      // The member in the chosen slot is replaced, or appended when the slot equals the party
      // size. Example: party [A, B, C], slot 1, choosing D gives [A, D, C] and moves to slot 2.
      if (this.party.size() > this.menuCursor) {
        this.party.removeElementAt(this.menuCursor);
      }
      if (this.memberCursor < this.monsters.size()) {
        this.party.insertElementAt(
          (GameObject)this.monsters.elementAt(this.memberCursor), 
          this.menuCursor);
      } else if (this.memberCursor == this.monsters.size()) {
        this.party.insertElementAt(this.player, this.menuCursor);
      }
      this.menuCursor += 1;
      if (this.menuCursor == 3) {
        this.menuCursor = 0;
      }
      break;
    case 3: 
      GameObject z = null;
      // State 3 target: memberCursor picks a follower, or the player at monsters.size().
      if (this.memberCursor < this.monsters.size()) {
        z = (GameObject)this.monsters.elementAt(this.memberCursor);
      } else if (this.memberCursor == this.monsters.size()) {
        z = this.player;
      }
      if (this.menuCursor < this.player.inventory.size())
      {
        GameObject zz = (GameObject)this.player.inventory.elementAt(this.menuCursor);
        // HP and MP gains are capped at the maximums. The defense gain from equipment is not capped.
        z.hitPoints += zz.healHitPoints;
        z.magicPoints += zz.healMagicPoints;
        if (z.hitPoints > z.maxHitPoints) {
          z.hitPoints = z.maxHitPoints;
        }
        if (z.magicPoints > z.maxMagicPoints) {
          z.magicPoints = z.maxMagicPoints;
        }
        this.player.inventory.removeElement(zz);
      }
      else
      {
        // Cursor values past the inventory address equipment; with 2 inventory items, cursor 3 is
        // equipment entry 1.
        GameObject zz = (GameObject)this.player.equipment.elementAt(this.menuCursor - this.player.inventory.size());
        z.defense += zz.defense;
        this.player.equipment.removeElement(zz);
      }
      this.menuCursor = 0;
      this.menuState = 1;
    }
  }
  
  private void drawMenu()
  {
    switch (this.menuState)
    {
    case 0: 
      // State 0 shows two choices side by side near the bottom centre, image 46 on the left and
      // image 4 on the right, with highlight image 9 behind the even or odd one.
      int i = GameController.screenWidth / 2 - controller.images[46].getWidth() - 4;
      int j = GameController.screenHeight - controller.images[46].getHeight() - 10;
      int k = GameController.screenWidth / 2 + 4;
      int m = GameController.screenHeight - controller.images[4].getHeight() - 10;
      
      drawImage(controller.images[46], i, j);
      drawImage(controller.images[4], k, m);
      if (this.menuCursor % 2 == 0) {
        drawImage(controller.images[9], i - 3, j - 3);
      } else
        drawImage(controller.images[9], k - 3, m - 3);
      break;
    case 1: 
      drawInventory(false);
      break;
    case 2: 
      drawParty();
      break;
    case 3: 
      drawInventory(true);
    }
  }
  
  /**
   * Draws the 128 by 160 panel centred on screen from a top piece, two middle pieces and a bottom
   * piece; the other panels use the same origin. On a 176 by 208 screen it starts at (24, 24).
   */
  public final void drawFrame()
  {
    int i = (GameController.screenWidth - 128) / 2;
    int j = (GameController.screenHeight - 160) / 2;
    drawImage(controller.images[66], i, j);
    drawImage(controller.images[67], i, 
      
      j + controller.images[66].getHeight());
    drawImage(controller.images[67], i, 
      
      j + controller.images[66].getHeight() + controller.images[67]
      .getHeight());
    drawImage(controller.images[68], i, 
      
      j + controller.images[66].getHeight() + controller.images[67]
      .getHeight() * 2);
  }
  
  /**
   * Draws three title lines, the roster in a column (followers then the player, 22 pixels apart,
   * memberCursor marked with image 12) and the three party slots at fixed spots, with the slot
   * cursor marked by image 9.
   */
  private void drawParty()
  {
    int j = (GameController.screenWidth - 128) / 2;
    int k = (GameController.screenHeight - 160) / 2;
    drawFrame();
    
    int n = 5;
    for (int m = 0; m < 3; m++)
    {
      Screen.drawText(GameController.mainMenuItems[m], j + 64 - 
        
        this.font.stringWidth(GameController.mainMenuItems[m]) / 2, k + n + 
        
        10, GameController.whiteColor);
      n += 12;
    }
    Screen.screenGraphics.setColor(GameController.whiteColor);
    Screen.screenGraphics.fillRect(j + 20, k + 41, 88, 2);
    for (int m = 0; m < this.monsters.size() + 1; m++)
    {
      GameObject z;
      if (m < this.monsters.size()) {
        z = (GameObject)this.monsters.elementAt(m);
      } else {
        z = this.player;
      }
      drawImage(
        sprites[(z.portrait - level.tileOffset)], j + 30, k + 46 + m * 22);
      if (m == this.memberCursor) {
        drawImage(controller.images[12], j + 5, k + 46 + m * 22);
      }
    }
    for (int m = 0; m < this.party.size(); m++)
    {
      GameObject z = (GameObject)this.party.elementAt(m);
      switch (m)
      {
      case 0: 
        drawImage(sprites[(z.portrait - level.tileOffset)], j + 80, k + 
        
          46 + 20);
        if (m != this.menuCursor) {
          continue;
        }
        drawImage(controller.images[9], j + 76, k + 46 + 16); break;
      case 1: 
        drawImage(sprites[(z.portrait - level.tileOffset)], j + 60, k + 
        
          46 + 50);
        if (m != this.menuCursor) {
          continue;
        }
        drawImage(controller.images[9], j + 56, k + 46 + 46); break;
      case 2: 
        drawImage(sprites[(z.portrait - level.tileOffset)], j + 80, k + 
        
          46 + 80);
        if (m != this.menuCursor) {
          break;
        }
        drawImage(controller.images[9], j + 76, k + 46 + 76);
      }
    }
  }
  
  /**
   * flag true lists targets for an item (state 3); false lists the items (state 1). A memberCursor
   * equal to monsters.size() shows the player.
   */
  private void drawInventory(boolean flag)
  {
    int j = (GameController.screenWidth - 128) / 2;
    int k = (GameController.screenHeight - 160) / 2;
    drawFrame();
    GameObject z = null;
    // memberCursor picks the character shown at the top, which is the target in state 3; in state
    // 1 it keeps its last value.
    if (this.memberCursor != this.monsters.size()) {
      z = (GameObject)this.monsters.elementAt(this.memberCursor);
    } else {
      z = this.player;
    }
    drawImage(controller.images[53], j, k + 5 + 8);
    drawImage(sprites[(z.portrait - level.tileOffset)], j + 10, k + 5);
    drawImage(controller.images[52], j + 10 + 
      
      sprites[(z.portrait - level.tileOffset)].getWidth(), k + 5 + 8);
    
    Screen.drawText(z.text, j + 50, k + 5 + 10, GameController.whiteColor);
    
    drawImage(controller.images[49], j + 83, k + 17);
    Screen.drawText("" + this.player.coins, j + 100, k + 17 + 
      
      10, GameController.whiteColor);
    Screen.drawText(GameController.statusLabels[0] + z.level, j + 40, k + 17 + 
      
      10, GameController.whiteColor);
    // The second figure is level squared times BattleScene.maxCharge. Example: level 3 with
    // maxCharge 10 reads x/90.
    Screen.drawText(GameController.statusLabels[1] + z.experience + "/" + z.level * z.level * BattleScene.maxCharge, j + 20, k + 
      
      29 + 10, GameController.whiteColor);
    Screen.drawText(GameController.statusLabels[2] + z.hitPoints + "/" + z.maxHitPoints, j + 10, k + 
      
      41 + 10, GameController.whiteColor);
    Screen.drawText(GameController.statusLabels[3] + z.magicPoints + "/" + z.maxMagicPoints, j + 70, k + 
      
      41 + 10, GameController.whiteColor);
    
    drawImage(controller.images[48], j + 5, k + 53);
    Screen.drawText("" + z.attack, j + 25, k + 53 + 10, GameController.whiteColor);
    
    drawImage(controller.images[54], j + 45, k + 53);
    Screen.drawText("" + z.magic, j + 65, k + 53 + 10, GameController.whiteColor);
    
    drawImage(controller.images[47], j + 85, k + 53);
    Screen.drawText("" + z.defense, j + 105, k + 53 + 10, GameController.whiteColor);
    
    Screen.screenGraphics.setColor(GameController.whiteColor);
    Screen.screenGraphics.fillRect(j + 20, k + 73, 88, 2);
    if (flag)
    {
      GameObject zz = null;
      if (this.menuCursor < this.player.inventory.size()) {
        zz = (GameObject)this.player.inventory.elementAt(this.menuCursor);
      } else if (this.menuCursor - this.player.inventory.size() < this.player.equipment.size()) {
        zz = (GameObject)this.player.equipment.elementAt(this.menuCursor - 
          this.player.inventory.size());
      }
      drawImage(sprites[(zz.icon - level.tileOffset)], j + 2, k + 77);
      
      Screen.drawText(zz.text, j + 5 + 
        
        sprites[(zz.icon - level.tileOffset)].getWidth(), k + 77 + 
        
        10, GameController.whiteColor);
      
      Screen.drawText(zz.name, j + 64 - this.font.stringWidth(zz.name) / 2, k + 142 + 10, 
      
        GameController.whiteColor);
      Screen.drawText(GameController.statusLabels[4], j + 2, k + 77 + 30 + 10, 
      
        GameController.whiteColor);
      int n = 0;
      // The target list scrolls to keep memberCursor in view: with 3 rows and cursor 4, entries 2
      // to 4 are shown.
      if (this.memberCursor > this.rowCount - 1) {
        n = this.memberCursor - (this.rowCount - 1);
      }
      for (int m = 0; m < this.rowCount; m++)
      {
        GameObject z2 = null;
        if (n + m < this.monsters.size()) {
          z2 = (GameObject)this.monsters.elementAt(n + m);
        } else if (n + m == this.monsters.size()) {
          z2 = this.player;
        }
        if (z2 != null)
        {
          drawImage(
            sprites[(z2.portrait - level.tileOffset)], j + 90, k + 81 + m * 18);
          if (m == this.memberCursor - n) {
            drawImage(controller.images[12], j + 70, k + 81 + m * 18);
          }
        }
      }
    }
    else
    {
      // The item list scrolls the same way over inventory, then equipment, then keyItems. With 3
      // rows and cursor 5, entries 3 to 5 show and the third row is highlighted.
      int n = 0;
      if (this.menuCursor > this.listRows - 1) {
        n = this.menuCursor - (this.listRows - 1);
      }
      for (int m = 0; m < this.listRows; m++)
      {
        GameObject z2 = null;
        if (n + m < this.player.inventory.size()) {
          z2 = (GameObject)this.player.inventory.elementAt(n + m);
        } else if (n + m - this.player.inventory.size() < this.player.equipment.size()) {
          z2 = (GameObject)this.player.equipment.elementAt(n + m - 
            this.player.inventory.size());
        } else if (n + m - this.player.inventory.size() - this.player.equipment.size() < this.player.keyItems.size()) {
          z2 = (GameObject)this.player.keyItems.elementAt(n + m - 
            this.player.inventory.size() - this.player.equipment.size());
        }
        try
        {
          if (z2 != null)
          {
            drawImage(sprites[(z2.icon - level.tileOffset)], j + 25, k + 77 + m * 
              
              18);
            
            Screen.drawText(z2.text, j + 27 + 
              
              sprites[(z2.icon - level.tileOffset)].getWidth(), k + 77 + m * 
              
              18 + 10, GameController.whiteColor);
            if (m == this.menuCursor - n)
            {
              drawImage(controller.images[12], j + 3, k + 77 + m * 18);
              
              Screen.drawText(z2.name, j + 64 - this.font.stringWidth(z2.name) / 2, k + 142 + 10, 
              
                GameController.whiteColor);
            }
          }
        }
        catch (Exception e) {}
      }
    }
    Screen.screenGraphics.setColor(GameController.whiteColor);
    Screen.screenGraphics.fillRect(j + 20, k + 140, 88, 2);
  }
  
  /**
   * Shop panel for state 0 (three choices), state 1 (buy list from items) and state 2 (sell list
   * of inventory, then equipment). States 1 and 2 show the coins and, for the selected entry, its
   * name and price at the bottom.
   */
  private void drawShop()
  {
    int k = (GameController.screenWidth - 128) / 2;
    int m = (GameController.screenHeight - 160) / 2;
    drawFrame();
    switch (this.menuState)
    {
    case 0: 
      Screen.drawText(GameController.shopTexts[0], k + 5, m + 5 + 10, GameController.whiteColor);
      
      Screen.drawText(GameController.shopTexts[1], k + 5, m + 19 + 10, GameController.whiteColor);
      
      Screen.screenGraphics.setColor(GameController.whiteColor);
      Screen.screenGraphics.fillRect(k + 20, m + 33, 88, 2);
      for (int j = 0; j < 3; j++)
      {
        Screen.drawText(GameController.shopTexts[(2 + j)], k + 25, m + 37 + 10 + 18 * j, 
        
          GameController.whiteColor);
        if (j == this.menuCursor) {
          drawImage(controller.images[12], k + 3, m + 37 + j * 18);
        }
      }
      break;
    case 1: 
    {
      Screen.drawText(GameController.shopTexts[5], k + 5, m + 5 + 10, GameController.whiteColor);
      
      drawImage(controller.images[49], k + 45, m + 19);
      Screen.drawText("" + this.player.coins, k + 65, m + 19 + 10, 
      
        GameController.whiteColor);
      Screen.screenGraphics.setColor(GameController.whiteColor);
      Screen.screenGraphics.fillRect(k + 20, m + 35, 88, 2);
      // The buy list skips null and type 5 entries but still fills itemRows rows, so each skipped
      // entry in view lengthens the loop by one.
      int j = 0;
      int n = 0;
      if (this.menuCursor > this.itemRows - 1) {
        n = this.menuCursor - (this.itemRows - 1);
      }
      for (int i1 = 0; i1 < this.itemRows + j; i1++)
      {
        GameObject z2 = null;
        if (n + i1 < this.items.size()) {
          z2 = (GameObject)this.items.elementAt(n + i1);
        }
        if ((z2 == null) || (z2.type == 5)) {
          j++;
        }
      }
      // When the list is scrolled, the start moves back by the number of skipped entries found,
      // because menuCursor counts them too.
      if (n > 0) {
        n -= j;
      }
      j = 0;
      // The second pass draws with the skip count restarted; i1 - j is the screen row.
      for (int i1 = 0; i1 < this.itemRows + j; i1++)
      {
        GameObject z2 = null;
        if (n + i1 < this.items.size()) {
          z2 = (GameObject)this.items.elementAt(n + i1);
        }
        if ((z2 != null) && (z2.type != 5))
        {
          drawImage(
            sprites[(z2.icon - level.tileOffset)], k + 25, m + 39 + (i1 - j) * 
            
            18);
          
          Screen.drawText(z2.text, k + 27 + 
            
            sprites[(z2.icon - level.tileOffset)].getWidth(), m + 39 + (i1 - j) * 
            
            18 + 10, GameController.whiteColor);
          if (i1 == this.menuCursor - n)
          {
            drawImage(controller.images[12], k + 3, m + 39 + (i1 - j) * 18);
            
            Screen.drawText(z2.name, k + 40, m + 142 + 10, GameController.whiteColor);
            
            drawImage(controller.images[49], k + 3, m + 142);
            Screen.drawText("" + z2.price, k + 20, m + 142 + 10, 
            
              GameController.whiteColor);
          }
        }
        else
        {
          j++;
        }
      }
      break;
    }
    case 2: 
    {
      Screen.drawText(GameController.shopTexts[6], k + 5, m + 5 + 10, GameController.whiteColor);
      
      drawImage(controller.images[49], k + 45, m + 19);
      Screen.drawText("" + this.player.coins, k + 65, m + 19 + 10, 
      
        GameController.whiteColor);
      Screen.screenGraphics.setColor(GameController.whiteColor);
      Screen.screenGraphics.fillRect(k + 20, m + 35, 88, 2);
      
      int n = 0;
      if (this.menuCursor > this.itemRows - 1) {
        n = this.menuCursor - (this.itemRows - 1);
      }
      for (int j = 0; j < this.itemRows; j++)
      {
        GameObject z2 = null;
        if (n + j < this.player.inventory.size()) {
          z2 = (GameObject)this.player.inventory.elementAt(n + j);
        } else if (n + j - this.player.inventory.size() < this.player.equipment.size()) {
          z2 = (GameObject)this.player.equipment.elementAt(n + j - 
            this.player.inventory.size());
        }
        if (z2 != null)
        {
          drawImage(
            sprites[(z2.icon - level.tileOffset)], k + 25, m + 39 + j * 18);
          
          Screen.drawText(z2.text, k + 27 + 
            
            sprites[(z2.icon - level.tileOffset)].getWidth(), m + 39 + j * 
            
            18 + 
            10, GameController.whiteColor);
          if (j == this.menuCursor - n)
          {
            drawImage(controller.images[12], k + 3, m + 39 + j * 18);
            
            Screen.drawText(z2.name, k + 40, m + 142 + 10, GameController.whiteColor);
            
            drawImage(controller.images[49], k + 3, m + 142);
            Screen.drawText("" + z2.price, k + 20, m + 142 + 10, 
            
              GameController.whiteColor);
          }
        }
      }
    }
    }
    Screen.screenGraphics.setColor(GameController.whiteColor);
    Screen.screenGraphics.fillRect(k + 20, m + 140, 88, 2);
  }
  
  private void navigateShop()
  {
    switch (this.menuState)
    {
    case 0: 
      if (this.controller.moveDirection == 0)
      {
        this.menuCursor -= 1;
        if (this.menuCursor == -1) {
          this.menuCursor = 2;
        }
      }
      if (this.controller.moveDirection == 1)
      {
        this.menuCursor += 1;
        if (this.menuCursor == 3) {
          this.menuCursor = 0;
        }
      }
      break;
    // In the buy list the cursor wraps, then keeps stepping past null and type 5 entries. items
    // must therefore hold at least one other entry, or this loop does not end.
    case 1: 
      if (this.controller.moveDirection == 0)
      {
        this.menuCursor -= 1;
        if (this.menuCursor == -1) {
          this.menuCursor = (this.items.size() - 1);
        }
        GameObject z = (GameObject)this.items.elementAt(this.menuCursor);
        while (
        
          (z == null) || (z.type == 5))
        {
          this.menuCursor -= 1;
          if (this.menuCursor == -1) {
            this.menuCursor = (this.items.size() - 1);
          }
          z = (GameObject)this.items.elementAt(this.menuCursor);
        }
      }
      if (this.controller.moveDirection == 1)
      {
        this.menuCursor += 1;
        if (this.menuCursor == this.items.size()) {
          this.menuCursor = 0;
        }
        for (GameObject z = (GameObject)this.items.elementAt(this.menuCursor); 
        
          (z == null) || (z.type == 5); z = (GameObject)this.items.elementAt(this.menuCursor))
        {
          this.menuCursor += 1;
          if (this.menuCursor == this.items.size()) {
            this.menuCursor = 0;
          }
        }
      }
      break;
    case 2: 
      if (this.controller.moveDirection == 0)
      {
        this.menuCursor -= 1;
        if (this.menuCursor == -1) {
          this.menuCursor = (this.player.inventory.size() + 
            this.player.equipment.size() - 1);
        }
      }
      if (this.controller.moveDirection == 1)
      {
        this.menuCursor += 1;
        if (this.menuCursor == this.player.inventory.size() + 
          this.player.equipment.size()) {
          this.menuCursor = 0;
        }
      }
      break;
    }
  }
  
  /**
   * coins is the money. Buying is allowed when price is at most coins; types 13 and 14 go to
   * inventory and the rest to equipment, and the same object is added again on each purchase.
   * Selling refunds the full price.
   */
  private void confirmShop()
  {
    switch (this.menuState)
    {
    case 0: 
      switch (this.menuCursor)
      {
      case 0: 
        this.menuState = 1;
        break;
      case 1: 
        this.menuState = 2;
        this.menuCursor = 0;
        break;
      case 2: 
        this.shopOpen = false;
        Screen.setHud(GameController.manageLabel, GameController.menuLabel);
      }
      break;
    case 1: 
      GameObject z = (GameObject)this.items.elementAt(this.menuCursor);
      if (z.price > this.player.coins) {
        return;
      }
      if ((z.type == 13) || (z.type == 14)) {
        this.player.inventory.addElement(z);
      } else {
        this.player.equipment.addElement(z);
      }
      this.player.coins -= z.price;
      
      break;
    case 2: 
      if (this.menuCursor < this.player.inventory.size())
      {
        GameObject zz = (GameObject)this.player.inventory.elementAt(this.menuCursor);
        this.player.coins += zz.price;
        
        this.player.inventory.removeElement(zz);
      }
      else if (this.menuCursor - this.player.inventory.size() < this.player.equipment.size())
      {
        GameObject zz = (GameObject)this.player.equipment.elementAt(this.menuCursor - 
          this.player.inventory.size());
        this.player.coins += zz.price;
        
        this.player.equipment.removeElement(zz);
      }
      // After a sale the cursor moves up one, stopping at 0, so it stays inside the shorter list.
      this.menuCursor -= 1;
      if (this.menuCursor < 0) {
        this.menuCursor = 0;
      }
      break;
    }
  }
  
  /**
   * Two options, 0 (pay and rest) and 1, wrapping at both ends.
   */
  private void navigateInn()
  {
    if (this.controller.moveDirection == 0)
    {
      this.menuCursor -= 1;
      if (this.menuCursor == -1) {
        this.menuCursor = 1;
      }
    }
    if (this.controller.moveDirection == 1)
    {
      this.menuCursor += 1;
      if (this.menuCursor == 2) {
        this.menuCursor = 0;
      }
    }
  }
  
  /**
   * Option 0 when innPrice is strictly below coins: heal everyone to maximum, charge innPrice and
   * start the fade, which does not warp when innPrice is nonzero. Holding exactly innPrice is not
   * enough. Any other case only closes the screen.
   */
  private void confirmPayment()
  {
    if ((this.menuCursor == 0) && (this.currentTile.innPrice < this.player.coins))
    {
      for (int i = 0; i < this.monsters.size() + 1; i++)
      {
        GameObject z;
        if (i < this.monsters.size()) {
          z = (GameObject)this.monsters.elementAt(i);
        } else {
          z = this.player;
        }
        z.hitPoints = z.maxHitPoints;
        z.magicPoints = z.maxMagicPoints;
      }
      this.player.coins -= this.currentTile.innPrice;
      
      this.fadeStep = 0;
    }
    this.innOpen = false;
    Screen.setHud(GameController.manageLabel, GameController.menuLabel);
  }
  
  private void drawInn()
  {
    int j = (GameController.screenWidth - 128) / 2;
    int k = (GameController.screenHeight - 160) / 2;
    drawFrame();
    
    Screen.drawText(GameController.introTexts[0], j + 5, k + 5 + 10, GameController.whiteColor);
    
    Screen.drawText(GameController.introTexts[1], j + 5, k + 19 + 10, GameController.whiteColor);
    
    drawImage(controller.images[49], j + 45, k + 33);
    Screen.drawText("" + this.player.coins, j + 65, k + 33 + 10, 
    
      GameController.whiteColor);
    Screen.screenGraphics.setColor(GameController.whiteColor);
    Screen.screenGraphics.fillRect(j + 20, k + 49, 88, 2);
    // Option 0 shows the inn price beside it and, when selected, an extra line of text at the
    // bottom.
    for (int m = 0; m < 2; m++)
    {
      Screen.drawText(GameController.introTexts[(2 + m)], j + 25, k + 53 + 10 + 18 * m, 
      
        GameController.whiteColor);
      if (m == 0)
      {
        drawImage(controller.images[49], j + 80, k + 53);
        Screen.drawText("" + this.currentTile.innPrice, j + 100, k + 53 + 10, 
        
          GameController.whiteColor);
      }
      if (m != this.menuCursor) {
        continue;
      }
      drawImage(controller.images[12], j + 3, k + 53 + m * 18);
      if (m != 0) {
        continue;
      }
      Screen.drawText(GameController.introTexts[4], j + 10, k + 142 + 10, 
      
        GameController.whiteColor);
    }
    Screen.screenGraphics.setColor(GameController.whiteColor);
    Screen.screenGraphics.fillRect(j + 20, k + 140, 88, 2);
  }
  
  /**
   * Draws text centred on a banner at height y; null text or the literal string "null" draws
   * nothing. The banner is built from image 69 twice and image 70, placed by whether the text plus
   * 10 pixels is wider than image 69.
   */
  public final void drawBanner(int y, String text)
  {
    if ((text != null) && (!text.equals("null")))
    {
      int width = this.font.stringWidth(text) + 10;
      int left = (GameController.screenWidth - width) / 2;
      int wide = width > controller.images[69].getWidth() ? 1 : 0;
      drawImage(controller.images[69], GameController.screenWidth / 2 - controller.images[69].getWidth() / 2, y);
      drawImage(controller.images[69], wide != 0 ? left : GameController.screenWidth - left - controller.images[69].getWidth(), y);
      drawImage(controller.images[70], wide != 0 ? GameController.screenWidth - left - controller.images[70].getWidth() : left, y);
      Screen.drawText(text, (GameController.screenWidth - this.font.stringWidth(text)) / 2 + 3, y + 12, GameController.whiteColor);
    }
  }
  
  /**
   * Draws a bar 100 pixels wide and 6 high, centred: a white frame and a fill of percent - 2
   * pixels. At 50 percent the fill is 48 pixels; at 0 it is negative and nothing is filled.
   */
  private void drawProgressBar(int y, int percent)
  {
    int x = (GameController.screenWidth - 100) / 2;
    Screen.screenGraphics.setColor(GameController.whiteColor);
    Screen.screenGraphics.fillRect(x, y, 100, 6);
    Screen.screenGraphics.setColor(GameController.progressColor);
    Screen.screenGraphics.fillRect(x + 1, y + 1, 100 * percent / 100 - 2, 4);
  }
  
  /**
   * Each value takes four bytes at saveOffset, so the n-th write lands at offset 4n; readInt must
   * take values back in the same order.
   */
  private void writeInt(int value)
  {
    PersistenceManager.writeInt(this.saveOffset, value);
    this.saveOffset += 4;
  }
  
  private int readInt()
  {
    int value = PersistenceManager.readInt(this.saveOffset);
    this.saveOffset += 4;
    return value;
  }
  
  /**
   * Writes a flat sequence of 4-byte ints from offset 0. Layout: three per-level blocks (doneIds;
   * playerSpawns as index, x, y; enemySpawns as index, 0/1), then currentLevel, mode, ten player
   * values, the followers (index plus seven values each), id lists for party, equipment, inventory and
   * keyItems, and finally a per-level triggerIds block. loadGame reads the same order, so any change
   * must be made in both.
   */
  public final void saveGame()
  {
    // The controller is suspended while saving and released at the end.
    controller.suspended = true;
    drawProgressBar(5, 5);
    PersistenceManager.selectStore("Lanfeust");
    this.saveOffset = 0;
    for (int i = 0; i < this.levelCount; i++)
    {
      // Each per-level block starts with its level number, which loadGame uses as the list index.
      writeInt(i);
      writeInt(this.doneIds[i].size());
      for (int j = 0; j < this.doneIds[i].size(); j++) {
        writeInt(((Integer)this.doneIds[i].elementAt(j))
          .intValue());
      }
    }
    drawProgressBar(5, 10);
    for (int i = 0; i < this.levelCount; i++)
    {
      writeInt(i);
      writeInt(this.playerSpawns[i].size());
      for (int j = 0; j < this.playerSpawns[i].size(); j++)
      {
        Sprite b = (Sprite)this.playerSpawns[i].elementAt(j);
        writeInt(b.level);
        writeInt(b.x);
        writeInt(b.y);
      }
    }
    drawProgressBar(5, 15);
    for (int i = 0; i < this.levelCount; i++)
    {
      writeInt(i);
      writeInt(this.enemySpawns[i].size());
      for (int j = 0; j < this.enemySpawns[i].size(); j++)
      {
        Sprite b = (Sprite)this.enemySpawns[i].elementAt(j);
        writeInt(b.level);
        // The looping flag is stored as 1 or 0.
        writeInt(b.visible ? 1 : 0);
      }
    }
    // currentLevel comes before the player data, because loadGame loads the level before restoring
    // the player.
    writeInt(this.currentLevel);
    drawProgressBar(5, 20);
    writeInt(this.mode);
    writeInt(this.player.pixelX);
    writeInt(this.player.pixelY);
    writeInt(this.player.coins);
    writeInt(this.player.level);
    writeInt(this.player.hitPoints);
    writeInt(this.player.magicPoints);
    writeInt(this.player.maxHitPoints);
    writeInt(this.player.maxMagicPoints);
    writeInt(this.player.experience);
    writeInt(this.player.defense);
    drawProgressBar(5, 25);
    writeInt(this.monsters.size());
    for (int i = 0; i < this.monsters.size(); i++)
    {
      GameObject z = (GameObject)this.monsters.elementAt(i);
      writeInt(z.index);
      writeInt(z.level);
      writeInt(z.hitPoints);
      writeInt(z.magicPoints);
      writeInt(z.maxHitPoints);
      writeInt(z.maxMagicPoints);
      writeInt(z.experience);
      writeInt(z.defense);
    }
    drawProgressBar(5, 30);
    writeInt(this.party.size());
    for (int i = 0; i < this.party.size(); i++) {
      writeInt(((GameObject)this.party.elementAt(i)).index);
    }
    drawProgressBar(5, 40);
    writeInt(this.player.equipment.size());
    for (int i = 0; i < this.player.equipment.size(); i++) {
      writeInt(((GameObject)this.player.equipment.elementAt(i)).index);
    }
    drawProgressBar(5, 50);
    writeInt(this.player.inventory.size());
    for (int i = 0; i < this.player.inventory.size(); i++) {
      writeInt(((GameObject)this.player.inventory.elementAt(i)).index);
    }
    drawProgressBar(5, 60);
    writeInt(this.player.keyItems.size());
    for (int i = 0; i < this.player.keyItems.size(); i++) {
      writeInt(((GameObject)this.player.keyItems.elementAt(i)).index);
    }
    drawProgressBar(5, 70);
    for (int i = 0; i < this.levelCount; i++)
    {
      writeInt(i);
      writeInt(this.triggerIds[i].size());
      for (int j = 0; j < this.triggerIds[i].size(); j++) {
        writeInt(((Integer)this.triggerIds[i].elementAt(j))
          .intValue());
      }
    }
    drawProgressBar(5, 80);
    this.controller.suspended = false;
  }
  
  /**
   * Reads the layout written by saveGame. Lists are appended to, not cleared, so the canvas must
   * not hold progress yet. Returns false when the store cannot be selected or the save does not
   * match the layout; either way controller.suspended is cleared.
   */
  public final boolean loadGame()
  {
    try
    {
      this.controller.suspended = true;
      drawProgressBar(5, 10);
      if (!PersistenceManager.selectStore(
        "Lanfeust"))
      {
        this.controller.suspended = false;return false;
      }
      this.saveOffset = 0;
      for (int i = 0; i < this.levelCount; i++)
      {
        // n is the stored level number; an out-of-range value throws, and the load returns false.
        int n = readInt();
        int i1 = readInt();
        for (int j = 0; j < i1; j++) {
          this.doneIds[n].addElement(new Integer(readInt()));
        }
      }
      Sprite b;
      for (int i = 0; i < this.levelCount; i++)
      {
        int n = readInt();
        int i1 = readInt();
        for (int j = 0; j < i1; j++)
        {
          b = new Sprite(this, readInt(), readInt(), 
            readInt());
          this.playerSpawns[n].addElement(b);
        }
      }
      for (int i = 0; i < this.levelCount; i++)
      {
        int n = readInt();
        int i1 = readInt();
        for (int j = 0; j < i1; j++)
        {
          b = new Sprite(this, readInt(), 
            readInt() == 1);
          this.enemySpawns[n].addElement(b);
        }
      }
      this.currentLevel = readInt();
      // Levels up to the saved one count as visited.
      for (int i = 0; i < this.currentLevel + 1; i++) {
        this.levelLoaded[i] = true;
      }
      drawProgressBar(5, 20);
      // The level is loaded before the player values are read, because loadLevel picks the player
      // object and places it on the start marker; the saved position then overrides that.
      loadLevel(this.currentLevel);
      drawProgressBar(5, 50);
      this.mode = readInt();
      this.player.pixelX = readInt();
      this.player.pixelY = readInt();
      this.player.coins = readInt();
      this.player.level = readInt();
      this.player.hitPoints = readInt();
      this.player.magicPoints = readInt();
      this.player.maxHitPoints = readInt();
      this.player.maxMagicPoints = readInt();
      this.player.experience = readInt();
      this.player.defense = readInt();
      
      this.player.renderer.select(this.player
        .direction);
      this.player.snapToGrid();
      // Followers are matched by index. An index matching none leaves its seven values unread,
      // which shifts every later read. Followers missing from the save are dropped, because
      // monsters is replaced by the matched ones.
      int monsterCount = readInt();
      Vector v = new Vector();
      for (int i = 0; i < monsterCount; i++)
      {
        int id = readInt();
        for (int k = 0; k < this.monsters.size(); k++)
        {
          GameObject z = (GameObject)this.monsters.elementAt(k);
          if (id == z.index)
          {
            z.level = readInt();
            z.hitPoints = readInt();
            z.magicPoints = readInt();
            z.maxHitPoints = readInt();
            z.maxMagicPoints = readInt();
            z.experience = readInt();
            z.defense = readInt();
            v.addElement(z);
          }
        }
      }
      drawProgressBar(5, 60);
      this.monsters.removeAllElements();
      this.monsters = v;
      int partyCount = readInt();
      for (int i = 0; i < partyCount; i++)
      {
        int id = readInt();
        // A party entry is the player or a follower found by index; unknown indexes are skipped.
        if (this.player.index == id)
        {
          this.party.addElement(this.player);
        }
        else
        {
          for (int k = 0; k < this.monsters.size(); k++)
          {
            GameObject z = (GameObject)this.monsters.elementAt(k);
            if (id == z.index) {
              this.party.addElement(z);
            }
          }
        }
      }
      drawProgressBar(5, 70);
      // Equipment, inventory and key items are rebuilt from items by index; each match appends
      // that shared item object.
      int nodeCount = readInt();
      for (int k = 0; k < nodeCount; k++)
      {
        int id = readInt();
        for (int m = 0; m < this.items.size(); m++) {
          if ((this.items.elementAt(m) != null) && 
            (id == ((GameObject)this.items.elementAt(m)).index)) {
            this.player.equipment.addElement(
              (GameObject)this.items.elementAt(m));
          }
        }
      }
      drawProgressBar(5, 80);
      int pathCount = readInt();
      for (int m = 0; m < pathCount; m++)
      {
        int id = readInt();
        for (int n = 0; n < this.items.size(); n++) {
          if (this.items.elementAt(n) != null) {
            if (id == ((GameObject)this.items.elementAt(n)).index) {
              this.player.inventory.addElement(
                (GameObject)this.items.elementAt(n));
            }
          }
        }
      }
      drawProgressBar(5, 90);
      int eventCount = readInt();
      for (int n = 0; n < eventCount; n++)
      {
        int id = readInt();
        for (int i1 = 0; i1 < this.items.size(); i1++) {
          if (this.items.elementAt(i1) != null) {
            if (id == ((GameObject)this.items.elementAt(i1)).index) {
              this.player.keyItems.addElement(
                (GameObject)this.items.elementAt(i1));
            }
          }
        }
      }
      for (int i = 0; i < this.levelCount; i++)
      {
        int n = readInt();
        int i1 = readInt();
        for (int j = 0; j < i1; j++) {
          this.triggerIds[n].addElement(new Integer(readInt()));
        }
      }
      drawProgressBar(5, 100);
      // Runs after keyItems are restored so that collected pickups disappear.
      refreshVisibleTriggers();
      this.controller.suspended = false;

    }
    catch (Exception ex)
    {
      this.controller.suspended = false;return false;
    }
    return true;
  }
  
  /**
   * Takes off the map every type 16 pickup whose item is a key item (type 5) already in keyItems.
   * Pickups of other item types are not checked here.
   */
  private void refreshVisibleTriggers()
  {
    try
    {
      for (int i = 0; i < level.objectCount; i++) {
        if (level.objects.elementAt(i) != null)
        {
          GameObject zz = (GameObject)level.objects.elementAt(i);
          if (zz.type == 16)
          {
            GameObject z = (GameObject)this.items.elementAt(zz.itemIndex);
            if (z.type == 5) {
              for (int j = 0; j < this.player.keyItems.size(); j++)
              {
                GameObject zzz = (GameObject)this.player.keyItems.elementAt(j);
                if (zzz.index == z.index) {
                  removeFromTile(zz.tileX, zz.tileY, zz, 0);
                }
              }
            }
          }
        }
      }
    }
    catch (Exception localException) {}
  }
  
  /**
   * Draws a message panel at the top: three frame pieces centred, each label centred and 15 pixels
   * below the one before from y 30, and icon image i centred at y 75 unless i is -1.
   */
  public final void drawMessage(String[] labels, int i)
  {
    this.font.stringWidth(labels[0]);int j = 0;
    

    drawImage(controller.images[66], GameController.screenWidth / 2 - controller.images[66].getWidth() / 2, j);
    
    drawImage(controller.images[67], GameController.screenWidth / 2 - controller.images[67].getWidth() / 2, 
      
      j + controller.images[66].getHeight());
    
    drawImage(controller.images[68], GameController.screenWidth / 2 - controller.images[68].getWidth() / 2, 
      
      j + controller.images[66].getHeight() + controller.images[67].getHeight());
    for (int k = 0; k < labels.length; k++)
    {
      int m = (GameController.screenWidth - this.font.stringWidth(labels[k])) / 2;
      Screen.drawText(labels[k], m + 5, j + k * 15 + 30, GameController.whiteColor);
    }
    if (i != -1) {
      drawImage(sprites[(i - level.tileOffset)], GameController.screenWidth / 2 - sprites[(i - level.tileOffset)].getWidth() / 2, 75);
    }
  }
  /**
   * Twenty strings built from the decrypted packet by loadAssets, then transformed one per frame
   * by paint. The integrity checks hash entries 1, 6, 12 and 14.
   */
  private static String[] hashKeys = new String[20];
  /**
   * Encrypted startup packet. loadAssets replaces it with the decrypted payload and then sets it
   * to null.
   */
  private static byte[] packedData = new byte[519];
  /**
   * Splash frame length in milliseconds; run adds it to timer for each shown frame.
   */
  private int frameDelay;
  private long totalTime;
  /**
   * Static, so the integrity checks subtract the time that run has counted: 0 at construction, and
   * totalTime once the splash loop ends, since 2048 is a multiple of 64.
   */
  private static long timer;
  private static MIDlet midlet;
  private Image splash;
  private byte versionByte = 2;
  /**
   * RC4 permutation. It and its indexes rc4I and rc4J carry over between processRc4 calls.
   */
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  /**
   * SHA-1 chaining values, set by initHash and added to after each 64-byte block.
   */
  private int hash0;
  private int hash1;
  private int hash2;
  private int hash3;
  private int hash4;
  /**
   * Grows by 512 for each processed block, so it holds the hashed length in bits, as finishHash
   * expects.
   */
  private long byteCount;
  /**
   * Number of bytes waiting in block for a full 64.
   */
  private int blockLength;
  private byte[] block;
  private int[] words;
  /**
   * Counts enableClock calls. While it is 0, currentTime returns 0 and paint draws the splash.
   */
  private static int clockEnabled = 0;
  
  /**
   * Compared with hashString(hashKeys[n]) - timer: seedLongA by startDialog, seedG by render,
   * seedH by isTrialExpired and seedD by isRegistered.
   */
  private static int seedA = -2125584492;
  private static long seedLongA = -106482985L; private static int seedB = -746064438;
  private static long seedLongB = -282501177L; private static int seedC = -1312988850;
  private static long seedLongC = -598366446L;
  private static int seedD = -118880052; private static long seedLongD = 987902690L; private static int seedE = -1867857405;
  private static long seedLongE = -72193853L; private static int seedF = 3172692;
  private static long seedLongF = -746064438L; private static int seedG = -133191478;
  private static long seedLongG = 987902690L; private static int seedH = -380046988;
  private static long seedLongH = 815846602L; private static int seedI = -1952729610;
  private static long seedLongI = -133191478L; private static int seedJ = -285784458;
  private static long seedLongJ = -500986963L;
  
  // Encrypted startup packet: integrity values followed by the splash image
  static
  {
    // sprites starts null, so the first loadLevel loads the image table.
    sprites = null;
    packedData[0] = 2;
    packedData[1] = 125;
    packedData[2] = 39;
    packedData[3] = -113;
    packedData[4] = -104;
    packedData[5] = 123;
    packedData[6] = 48;
    packedData[7] = -28;
    packedData[8] = 71;
    packedData[9] = -119;
    packedData[10] = -89;
    packedData[11] = 41;
    packedData[12] = 53;
    packedData[13] = -23;
    packedData[14] = -32;
    packedData[15] = -73;
    packedData[16] = 118;
    packedData[17] = 60;
    packedData[18] = -59;
    packedData[19] = 56;
    packedData[20] = -87;
    packedData[21] = 35;
    packedData[22] = -65;
    packedData[23] = 111;
    packedData[24] = 36;
    packedData[25] = -98;
    packedData[26] = 8;
    packedData[27] = 17;
    packedData[28] = -92;
    packedData[29] = -64;
    packedData[30] = 60;
    packedData[31] = 86;
    packedData[32] = -110;
    packedData[33] = 58;
    packedData[34] = 33;
    packedData[35] = 118;
    packedData[36] = -36;
    packedData[37] = -66;
    packedData[38] = 120;
    packedData[39] = 30;
    packedData[40] = -80;
    packedData[41] = -39;
    packedData[42] = -75;
    packedData[43] = -127;
    packedData[44] = 66;
    packedData[45] = -29;
    packedData[46] = 107;
    packedData[47] = -125;
    packedData[48] = -48;
    packedData[49] = 120;
    packedData[50] = 123;
    packedData[51] = 23;
    packedData[52] = -32;
    packedData[53] = -81;
    packedData[54] = 125;
    packedData[55] = -60;
    packedData[56] = -63;
    packedData[57] = 117;
    packedData[58] = 82;
    packedData[59] = -99;
    packedData[60] = -22;
    packedData[61] = -21;
    packedData[62] = 109;
    packedData[63] = 30;
    packedData[64] = -21;
    packedData[65] = 72;
    packedData[66] = 105;
    packedData[67] = 53;
    packedData[68] = -55;
    packedData[69] = 7;
    packedData[70] = 117;
    packedData[71] = 61;
    packedData[72] = 92;
    packedData[73] = 123;
    packedData[74] = 123;
    packedData[75] = 78;
    packedData[76] = 105;
    packedData[77] = -111;
    packedData[78] = 5;
    packedData[79] = -114;
    packedData[80] = -77;
    packedData[81] = 122;
    packedData[82] = -83;
    packedData[83] = 38;
    packedData[84] = -70;
    packedData[85] = -90;
    packedData[86] = -9;
    packedData[87] = 48;
    packedData[88] = -72;
    packedData[89] = -115;
    packedData[90] = -67;
    packedData[91] = 87;
    packedData[92] = 86;
    packedData[93] = -113;
    packedData[94] = -113;
    packedData[95] = -67;
    packedData[96] = 50;
    packedData[97] = -14;
    packedData[98] = -112;
    packedData[99] = -26;
    packedData[100] = -110;
    packedData[101] = -60;
    packedData[102] = 126;
    packedData[103] = -46;
    packedData[104] = -113;
    packedData[105] = 96;
    packedData[106] = -123;
    packedData[107] = 1;
    packedData[108] = 98;
    packedData[109] = 42;
    packedData[110] = -29;
    packedData[111] = 26;
    packedData[112] = 87;
    packedData[113] = 40;
    packedData[114] = -46;
    packedData[115] = 50;
    packedData[116] = -119;
    packedData[117] = 86;
    packedData[118] = -16;
    packedData[119] = -105;
    packedData[120] = 12;
    packedData[121] = 27;
    packedData[122] = 32;
    packedData[123] = -60;
    packedData[124] = -40;
    packedData[125] = 94;
    packedData[126] = -99;
    packedData[127] = 9;
    packedData[128] = -65;
    packedData[129] = -45;
    packedData[130] = 35;
    packedData[131] = 55;
    packedData[132] = -19;
    packedData[133] = -69;
    packedData[134] = -115;
    packedData[135] = -92;
    packedData[136] = 80;
    packedData[137] = -8;
    packedData[138] = -102;
    packedData[139] = -113;
    packedData[140] = -113;
    packedData[141] = -75;
    packedData[142] = -103;
    packedData[143] = -122;
    packedData[144] = -38;
    packedData[145] = -61;
    packedData[146] = 68;
    packedData[147] = -112;
    packedData[148] = 6;
    packedData[149] = -75;
    packedData[150] = 70;
    packedData[151] = -1;
    packedData[152] = -28;
    packedData[153] = 58;
    packedData[154] = 115;
    packedData[155] = 38;
    packedData[156] = -73;
    packedData[157] = -127;
    packedData[158] = 62;
    packedData[159] = 73;
    packedData[160] = -9;
    packedData[161] = 68;
    packedData[162] = -28;
    packedData[163] = -26;
    packedData[164] = -38;
    packedData[165] = -64;
    packedData[166] = -65;
    packedData[167] = 103;
    packedData[168] = -102;
    packedData[169] = -107;
    packedData[170] = -34;
    packedData[171] = -51;
    packedData[172] = 12;
    packedData[173] = 4;
    packedData[174] = -39;
    packedData[175] = -125;
    packedData[176] = 46;
    packedData[177] = -27;
    packedData[178] = -105;
    packedData[179] = -117;
    packedData[180] = -78;
    packedData[181] = 40;
    packedData[182] = 122;
    packedData[183] = 117;
    packedData[184] = 117;
    packedData[185] = -44;
    packedData[186] = 16;
    packedData[187] = -17;
    packedData[188] = -103;
    packedData[189] = 5;
    packedData[190] = -52;
    packedData[191] = 108;
    packedData[192] = -96;
    packedData[193] = 67;
    packedData[194] = -36;
    packedData[195] = -3;
    packedData[196] = 107;
    packedData[197] = 46;
    packedData[198] = 90;
    packedData[199] = -65;
    packedData[200] = -24;
    packedData[201] = -69;
    packedData[202] = 12;
    packedData[203] = -110;
    packedData[204] = 35;
    packedData[205] = 94;
    packedData[206] = 111;
    packedData[207] = 71;
    packedData[208] = -105;
    packedData[209] = 63;
    packedData[210] = -20;
    packedData[211] = -45;
    packedData[212] = 122;
    packedData[213] = 97;
    packedData[214] = -42;
    packedData[215] = 82;
    packedData[216] = 62;
    packedData[217] = -21;
    packedData[218] = 46;
    packedData[219] = -109;
    packedData[220] = -12;
    packedData[221] = 14;
    packedData[222] = -66;
    packedData[223] = -95;
    packedData[224] = -44;
    packedData[225] = -123;
    packedData[226] = 34;
    packedData[227] = 86;
    packedData[228] = -45;
    packedData[229] = -94;
    packedData[230] = 49;
    packedData[231] = 113;
    packedData[232] = -79;
    packedData[233] = 109;
    packedData[234] = 45;
    packedData[235] = -86;
    packedData[236] = 68;
    packedData[237] = -125;
    packedData[238] = -45;
    packedData[239] = -41;
    packedData[240] = -83;
    packedData[241] = -120;
    packedData[242] = -23;
    packedData[243] = -124;
    packedData[244] = 32;
    packedData[245] = 97;
    packedData[246] = 17;
    packedData[247] = 71;
    packedData[248] = 68;
    packedData[249] = 12;
    packedData[250] = 92;
    packedData[251] = 19;
    packedData[252] = 109;
    packedData[253] = -13;
    packedData[254] = 34;
    packedData[255] = 121;
    packedData[256] = -77;
    packedData[257] = 15;
    packedData[258] = -26;
    packedData[259] = -86;
    packedData[260] = 126;
    packedData[261] = 41;
    packedData[262] = -75;
    packedData[263] = 118;
    packedData[264] = -55;
    packedData[265] = -37;
    packedData[266] = 87;
    packedData[267] = 12;
    packedData[268] = 112;
    packedData[269] = -11;
    packedData[270] = -6;
    packedData[271] = 53;
    packedData[272] = -41;
    packedData[273] = 6;
    packedData[274] = -104;
    packedData[275] = 4;
    packedData[276] = 9;
    packedData[277] = -19;
    packedData[278] = 99;
    packedData[279] = 0;
    packedData[280] = -33;
    packedData[281] = -61;
    packedData[282] = -74;
    packedData[283] = -48;
    packedData[284] = -64;
    packedData[285] = -35;
    packedData[286] = -102;
    packedData[287] = 99;
    packedData[288] = 25;
    packedData[289] = -111;
    packedData[290] = -17;
    packedData[291] = -89;
    packedData[292] = -25;
    packedData[293] = 59;
    packedData[294] = -22;
    packedData[295] = -19;
    packedData[296] = -99;
    packedData[297] = 25;
    packedData[298] = 8;
    packedData[299] = -112;
    packedData[300] = 13;
    packedData[301] = 26;
    packedData[302] = 12;
    packedData[303] = 29;
    packedData[304] = -25;
    packedData[305] = 115;
    packedData[306] = 127;
    packedData[307] = 26;
    packedData[308] = -91;
    packedData[309] = -16;
    packedData[310] = 82;
    packedData[311] = 77;
    packedData[312] = 50;
    packedData[313] = -127;
    packedData[314] = -15;
    packedData[315] = -92;
    packedData[316] = -119;
    packedData[317] = -102;
    packedData[318] = 23;
    packedData[319] = -83;
    packedData[320] = -59;
    packedData[321] = -101;
    packedData[322] = -80;
    packedData[323] = -55;
    packedData[324] = 14;
    packedData[325] = 52;
    packedData[326] = -38;
    packedData[327] = -63;
    packedData[328] = 102;
    packedData[329] = 52;
    packedData[330] = -41;
    packedData[331] = 30;
    packedData[332] = -72;
    packedData[333] = 124;
    packedData[334] = 31;
    packedData[335] = 88;
    packedData[336] = 66;
    packedData[337] = 126;
    packedData[338] = -57;
    packedData[339] = 17;
    packedData[340] = -1;
    packedData[341] = 120;
    packedData[342] = 36;
    packedData[343] = -128;
    packedData[344] = 72;
    packedData[345] = 30;
    packedData[346] = -72;
    packedData[347] = -65;
    packedData[348] = 0;
    packedData[349] = 119;
    packedData[350] = -52;
    packedData[351] = -121;
    packedData[352] = -40;
    packedData[353] = 39;
    packedData[354] = 20;
    packedData[355] = 109;
    packedData[356] = -101;
    packedData[357] = -81;
    packedData[358] = 125;
    packedData[359] = 123;
    packedData[360] = -50;
    packedData[361] = 76;
    packedData[362] = -13;
    packedData[363] = -3;
    packedData[364] = -33;
    packedData[365] = 4;
    packedData[366] = 92;
    packedData[367] = -128;
    packedData[368] = -30;
    packedData[369] = 19;
    packedData[370] = 71;
    packedData[371] = 64;
    packedData[372] = 52;
    packedData[373] = -36;
    packedData[374] = -52;
    packedData[375] = 50;
    packedData[376] = -74;
    packedData[377] = 82;
    packedData[378] = 106;
    packedData[379] = -119;
    packedData[380] = -4;
    packedData[381] = 69;
    packedData[382] = -60;
    packedData[383] = 12;
    packedData[384] = -79;
    packedData[385] = 27;
    packedData[386] = 65;
    packedData[387] = 111;
    packedData[388] = 80;
    packedData[389] = -124;
    packedData[390] = 25;
    packedData[391] = 69;
    packedData[392] = 105;
    packedData[393] = 26;
    packedData[394] = 94;
    packedData[395] = -35;
    packedData[396] = -120;
    packedData[397] = -60;
    packedData[398] = -18;
    packedData[399] = -76;
    packedData[400] = -51;
    packedData[401] = -34;
    packedData[402] = -29;
    packedData[403] = 115;
    packedData[404] = -59;
    packedData[405] = 65;
    packedData[406] = -74;
    packedData[407] = 10;
    packedData[408] = 1;
    packedData[409] = 14;
    packedData[410] = 56;
    packedData[411] = -106;
    packedData[412] = 117;
    packedData[413] = 91;
    packedData[414] = -31;
    packedData[415] = 44;
    packedData[416] = -29;
    packedData[417] = -97;
    packedData[418] = -16;
    packedData[419] = -70;
    packedData[420] = 9;
    packedData[421] = 108;
    packedData[422] = -99;
    packedData[423] = -8;
    packedData[424] = -113;
    packedData[425] = -27;
    packedData[426] = 2;
    packedData[427] = -43;
    packedData[428] = -36;
    packedData[429] = 80;
    packedData[430] = -12;
    packedData[431] = 44;
    packedData[432] = -10;
    packedData[433] = 14;
    packedData[434] = -88;
    packedData[435] = 9;
    packedData[436] = 72;
    packedData[437] = 101;
    packedData[438] = 54;
    packedData[439] = 29;
    packedData[440] = 1;
    packedData[441] = -66;
    packedData[442] = -64;
    packedData[443] = 50;
    packedData[444] = 103;
    packedData[445] = -86;
    packedData[446] = 85;
    packedData[447] = 3;
    packedData[448] = -41;
    packedData[449] = -63;
    packedData[450] = -5;
    packedData[451] = -96;
    packedData[452] = 76;
    packedData[453] = -53;
    packedData[454] = 34;
    packedData[455] = 124;
    packedData[456] = 65;
    packedData[457] = -116;
    packedData[458] = -10;
    packedData[459] = -85;
    packedData[460] = 79;
    packedData[461] = 101;
    packedData[462] = 64;
    packedData[463] = -52;
    packedData[464] = -24;
    packedData[465] = 94;
    packedData[466] = -103;
    packedData[467] = -49;
    packedData[468] = 31;
    packedData[469] = 119;
    packedData[470] = 16;
    packedData[471] = 25;
    packedData[472] = -25;
    packedData[473] = -91;
    packedData[474] = -69;
    packedData[475] = -79;
    packedData[476] = 3;
    packedData[477] = -127;
    packedData[478] = -83;
    packedData[479] = 75;
    packedData[480] = 61;
    packedData[481] = -30;
    packedData[482] = -16;
    packedData[483] = -90;
    packedData[484] = -84;
    packedData[485] = -107;
    packedData[486] = 101;
    packedData[487] = 17;
    packedData[488] = 51;
    packedData[489] = -70;
    packedData[490] = 31;
    packedData[491] = 12;
    packedData[492] = 80;
    packedData[493] = -19;
    packedData[494] = 18;
    packedData[495] = 71;
    packedData[496] = -84;
    packedData[497] = -81;
    packedData[498] = 98;
    packedData[499] = -33;
    packedData[500] = -4;
    packedData[501] = 115;
    packedData[502] = -102;
    packedData[503] = -33;
    packedData[504] = -33;
    packedData[505] = -5;
    packedData[506] = 33;
    packedData[507] = -120;
    packedData[508] = -7;
    packedData[509] = 7;
    packedData[510] = -53;
    packedData[511] = -99;
    packedData[512] = 36;
    packedData[513] = -101;
    packedData[514] = 31;
    packedData[515] = -43;
    packedData[516] = 3;
    packedData[517] = -33;
    packedData[518] = 87;
  }
  
  /**
   * Startup path. With frameDelay 64 and totalTime 2048, the splash loop lasts 32 shown frames.
   * The packet is decrypted before the canvas becomes the current display, and the loop itself
   * starts only through startThread.
   */
  public GameCanvas(MIDlet midlet_, int isTouchScreen)
  {
    this.frameDelay = 64;
    this.totalTime = 2048L;
    timer = 0L;
    midlet = midlet_;
    loadAssets();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);
    
  }
  
  /**
   * Splash loop. Each shown frame repaints, then sleeps out the rest of frameDelay, and timer
   * advances by frameDelay however long the frame took. While the canvas is hidden, the loop spins
   * without advancing. Afterward the clock is enabled and the game starts through exitGame, whose
   * exceptions are ignored.
   */
  public void run()
  {
    while (timer < this.totalTime) {
      if (isShown())
      {
        long startTime = System.currentTimeMillis();
        idleUpdate();
        repaint();
        serviceRepaints();
        int renderTime = (int)(System.currentTimeMillis() - startTime);
        if (renderTime < this.frameDelay)
        {
          try
          {
            Thread.sleep(this.frameDelay - renderTime);
          }
          catch (Exception localException) {}
          timer += this.frameDelay;
        }
        else
        {
          timer += this.frameDelay;
        }
      }
    }
    enableClock();
    try
    {
      exitGame();
    }
    catch (Exception localException1) {}
  }
  
  public void startThread()
  {
    new Thread(this).start();
  }
  
  /**
   * Draws only while clockEnabled is 0: a black screen with the splash centred (anchor 3 is
   * HCENTER | VCENTER). Each such call also transforms the next hashKeys entry with decodeString,
   * so all 20 are done after 20 paints.
   */
  public void paint(Graphics g)
  {
    if (clockEnabled < 1)
    {
      if (this.decodeIndex < 20)
      {
        hashKeys[this.decodeIndex] = decodeString(hashKeys[this.decodeIndex]);
        this.decodeIndex += 1;
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      if (this.splash != null) {
        g.drawImage(this.splash, getWidth() / 2, getHeight() / 2, 3);
      }
      return;
    }
  }
  
  private void idleUpdate() {}
  
  /**
   * Hashes the string's bytes from last to first: start at 147, then hash * 147 XOR byte, with int
   * overflow. Example: "1" (byte 49) gives 147 * 147 = 21609, and 21609 ^ 49 = 21592.
   */
  private static final int hashString(String value)
  {
    byte[] bytes = value.getBytes();
    int hash = 147;
    try
    {
      int i = bytes.length;
      while (i > 0)
      {
        i--;
        hash = hash * 147 ^ bytes[i];
      }
    }
    catch (Exception localException) {}
    return hash;
  }
  
  /**
   * Wall-clock milliseconds once enableClock has run, and 0 before, so a delay started and checked
   * before then stays pending.
   */
  public static long currentTime()
  {
    if (clockEnabled >= 1) {
      return System.currentTimeMillis();
    }
    return 0L;
  }
  
  /**
   * Each char becomes (char - 1) XOR its position, counted from 0. Example: char 70 at position 2
   * gives 69 ^ 2 = 71.
   */
  private String decodeString(String encoded)
  {
    char[] chars = new char[encoded.length()];
    encoded.getChars(0, encoded.length(), chars, 0);
    char key = 0;
    for (int i = 0; i < chars.length; i++)
    {
      chars[i] = ((char)(chars[i] - '\001' ^ key));
      key = (char)(key + '\001');
    }
    return new String(chars);
  }
  
  /**
   * RC4 key schedule: an identity permutation, then 256 swaps driven by the key bytes repeated,
   * with both indexes restarted at 0.
   */
  private void initRc4(byte[] key)
  {
    for (int i = 0; i < 256; i++) {
      this.rc4State[i] = ((byte) i);
    }
    int j = 0;
    for (int i = 0; i < 256; i++)
    {
      // Precedence makes this (j + s[i] + key) & 0xFF, which keeps j in 0 to 255 although the
      // bytes are signed.
      j = j + this.rc4State[i] + key[(i % key.length)] & 0xFF;
      byte temp = this.rc4State[i];
      this.rc4State[i] = this.rc4State[j];
      this.rc4State[j] = temp;
    }
    this.rc4I = 0;
    this.rc4J = 0;
  }
  
  /**
   * RC4 stream: each output byte is the input byte XOR the next keystream byte. Encryption and
   * decryption are the same operation, and the indexes carry over between calls.
   */
  private void processRc4(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
  {
    int i = this.rc4I;
    int j = this.rc4J;
    for (int k = 0; k < length; k++)
    {
      i = i + 1 & 0xFF;
      j = j + this.rc4State[i] & 0xFF;
      byte temp = this.rc4State[i];
      this.rc4State[i] = this.rc4State[j];
      this.rc4State[j] = temp;
      output[(outputOffset + k)] = ((byte)(input[(inputOffset + k)] ^ this.rc4State[(this.rc4State[i] + this.rc4State[j] & 0xFF)]));
    }
    this.rc4I = i;
    this.rc4J = j;
  }
  
  /**
   * Starts a SHA-1 computation with the standard initial values, an empty 64-byte buffer and an
   * 80-word schedule; it must run before updateHash.
   */
  private final void initHash()
  {
    this.hash0 = 1732584193;
    this.hash1 = -271733879;
    this.hash2 = -1732584194;
    this.hash3 = 271733878;
    this.hash4 = 0;
    this.byteCount = 0L;
    this.blockLength = 0;
    this.hash4 = -1009589776;
    this.block = new byte[64];
    this.words = new int[80];
  }
  
  /**
   * Stores value as four bytes, most significant first.
   */
  private static void writeBigEndian(byte[] dest, int offset, int value)
  {
    dest[offset] = ((byte)(value >>> 24));
    dest[(offset + 1)] = ((byte)(value >>> 16));
    dest[(offset + 2)] = ((byte)(value >>> 8));
    dest[(offset + 3)] = ((byte) value);
  }
  
  /**
   * One SHA-1 compression of the 64 bytes at offset: 16 big-endian words are expanded to 80, run
   * through four rounds of 20 steps, and the results are added to the chaining values.
   */
  private void processHashBlock(byte[] data, int offset)
  {
    int[] w = this.words;
    int i = 0;
    int j = offset;
    while (i < 16)
    {
      w[i] = (data[j] << 24 | (data[(j + 1)] & 0xFF) << 16 | (data[(j + 2)] & 0xFF) << 8 | data[(j + 3)] & 0xFF);
      i++;
      j += 4;
    }
    for (i = 16; i < 80; i++)
    {
      int t = w[(i - 3)] ^ w[(i - 8)] ^ w[(i - 14)] ^ w[(i - 16)];
      w[i] = (t << 1 | t >>> 31);
    }
    int a = this.hash0;
    int b = this.hash1;
    int c = this.hash2;
    int d = this.hash3;
    int e = this.hash4;
    for (i = 0; i < 20; i++)
    {
      int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
      
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = t;
    }
    for (; i < 40; i++)
    {
      int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
      
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = t;
    }
    for (; i < 60; i++)
    {
      int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] + -1894007588;
      
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = t;
    }
    for (; i < 80; i++)
    {
      int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + -899497514;
      
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = t;
    }
    this.hash0 += a;
    this.hash1 += b;
    this.hash2 += c;
    this.hash3 += d;
    this.hash4 += e;
    this.byteCount += 512L;
  }
  
  /**
   * SHA-1 padding: a 0x80 byte, zeros up to byte 56, the 64-bit bit length, then the five chaining
   * values written big-endian. With 56 or more bytes buffered the zeros spill into one extra
   * block. block and words are dropped afterward, so initHash is needed before hashing again.
   */
  private final void finishHash(byte[] dest, int offset)
  {
    byte[] block = this.block;
    if (block != null)
    {
      int i = this.blockLength;
      long bitLength = this.byteCount + (i << 3);
      block[(i++)] = Byte.MIN_VALUE;
      int n;
      if (i > 56)
      {
        while (i < 64) {
          block[(i++)] = 0;
        }
        processHashBlock(block, 0);
        i = 0;
      }
      while (i < 56) {
        block[(i++)] = 0;
      }
      n = (int)(bitLength >> 32);
      writeBigEndian(block, 56, n);
      n = (int) bitLength;
      writeBigEndian(block, 60, n);
      processHashBlock(block, 0);
      this.block = null;
      this.words = null;
    }
    writeBigEndian(dest, offset, this.hash0);
    writeBigEndian(dest, offset + 4, this.hash1);
    writeBigEndian(dest, offset + 8, this.hash2);
    writeBigEndian(dest, offset + 12, this.hash3);
    writeBigEndian(dest, offset + 16, this.hash4);
  }
  
  /**
   * Returns the 20-byte SHA-1 result.
   */
  private final byte[] digest()
  {
    byte[] result = new byte[20];
    finishHash(result, 0);
    return result;
  }
  
  /**
   * Adds length bytes: it first tops up a partly filled buffer, then hashes whole 64-byte blocks
   * straight from input, and keeps the rest. Example: with 10 buffered and 100 new, 54 complete
   * the buffer and 46 stay buffered.
   */
  private final void updateHash(byte[] input, int offset, int length)
  {
    if (this.blockLength > 0)
    {
      int spaceLeft = 64 - this.blockLength;
      if (length >= spaceLeft)
      {
        System.arraycopy(input, offset, this.block, this.blockLength, spaceLeft);
        processHashBlock(this.block, 0);
        this.blockLength = 0;
        offset += spaceLeft;
        length -= spaceLeft;
      }
    }
    while (length >= 64)
    {
      processHashBlock(input, offset);
      offset += 64;
      length -= 64;
    }
    System.arraycopy(input, offset, this.block, this.blockLength, length);
    this.blockLength += length;
  }
  
  /**
   * Called by run after the splash. Once clockEnabled is positive, currentTime returns real time
   * and paint stops drawing the splash.
   */
  private void enableClock()
  {
    clockEnabled++;
  }
  
  /**
   * Reads four bytes as a big-endian int.
   */
  private static int readBigEndian(byte[] data, int offset)
  {
    return (data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF;
  }
  
  /**
   * Byte 0 must equal versionByte. SHA-1 over bytes 1 to 7 plus key gives the RC4 key, which
   * decrypts the rest. The decrypted data must end in the SHA-1 of the first 8 packet bytes plus
   * every decrypted byte before those final 20. It starts with a payload length and an int that
   * must be -1, and the payload follows. A mismatch, or a packet under 36 bytes, throws
   * IllegalArgumentException. For the 519-byte packet, 511 bytes are decrypted and 483 copied out.
   */
  private byte[] decryptAndVerify(byte[] key, byte[] packet)
  {
    int length = packet.length;
    if ((length < 36) || (packet[0] != this.versionByte)) {
      throw new IllegalArgumentException();
    }
    initHash();
    updateHash(packet, 1, 7);
    updateHash(key, 0, key.length);
    initRc4(digest());
    byte[] decrypted = new byte[length - 8];
    processRc4(packet, 8, decrypted, 0, length - 8);
    initHash();
    updateHash(packet, 0, 8);
    updateHash(decrypted, 0, length - 28);
    byte[] expectedHash = digest();
    for (int i = 0; i < 20; i++) {
      if (expectedHash[i] != decrypted[(length - 28 + i)]) {
        throw new IllegalArgumentException();
      }
    }
    int payloadLength = readBigEndian(decrypted, 0);
    int checksumCheck = readBigEndian(decrypted, 4);
    byte[] result = new byte[payloadLength];
    if (checksumCheck == -1)
    {
      System.arraycopy(decrypted, 8, result, 0, length - 36);
      return result;
    }
    throw new IllegalArgumentException();
  }
  
  /**
   * Builds a 16-byte key from two decoded 8-character strings; returns null when building or
   * decryption fails.
   */
  private byte[] buildKey()
  {
    try
    {
      byte[] newKey = new byte[16];
      System.arraycopy(
        decodeString("3d<;53e8").getBytes(), 0, newKey, 0, 8);
      System.arraycopy(
        decodeString("gh6a52f7").getBytes(), 0, newKey, 8, 8);
      return decryptAndVerify(newKey, packedData);
    }
    catch (Exception localException) {}
    return null;
  }
  
  /**
   * Decrypts the packet, turns its first 80 bytes into the 20 hashKeys as decimal strings of
   * big-endian ints, and creates the splash from the rest. Any failure, a null from buildKey
   * included, ends the MIDlet.
   */
  private void loadAssets()
  {
    try
    {
      packedData = buildKey();
      int offset = 0;
      for (int i = 0; i < hashKeys.length; i++)
      {
        hashKeys[i] = ("" + (((packedData[offset] & 0xFF) << 24 | (packedData[(offset + 1)] & 0xFF) << 16 | (packedData[(offset + 2)] & 0xFF) << 8 | packedData[(offset + 3)] & 0xFF)));
        

        offset += 4;
      }
      // The image data starts after the 20 four-byte values, at byte 80.
      this.splash = Image.createImage(packedData, 80, packedData.length - 80);
      packedData = null;
      if (this.splash == null) {
        midlet.notifyDestroyed();
      }
    }
    catch (Exception localException)
    {
      packedData = null;
      midlet.notifyDestroyed();
    }
  }
  
  /**
   * True when seedH differs from hashString(hashKeys[14]) - timer, so the answer depends on paint
   * having transformed that entry and on timer.
   */
  public static boolean isTrialExpired()
  {
    return seedH != hashString(hashKeys[14]) - timer;
  }
  
  /**
   * True when seedD differs from hashString(hashKeys[6]) - timer.
   */
  public static boolean isRegistered()
  {
    return seedD != hashString(hashKeys[6]) - timer;
  }
  
  /**
   * Hands control to the MIDlet, which must be an RPGEngine, calling startGame and then
   * continueGame.
   */
  public void exitGame()
  {
    ((RPGEngine)midlet).startGame();
    ((RPGEngine)midlet).continueGame();
  }
}
