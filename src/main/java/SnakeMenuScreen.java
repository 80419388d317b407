/*
 * Sets up the menu and intro screens for four snake game variants chosen by gameType 0 to 3.
 * initGridSizes sizes the menu arrows by gridSize and fills static per-variant colour tables that
 * the colour getters index by gameType, so it must run before those getters and before
 * loadArrowSprites. The constructor sets defaults and picks speed, pixel and tile sizes by
 * gridSize. createSprite cuts instruction-screen sprites from the current variant's sprite sheet
 * by key, and createGameScreen builds the play screen for the variant. showMenu lays out a
 * background and two animated intro snakes on either side of the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SnakeMenuScreen extends GameMidlet
  implements Drawable2
{
  /**
   * Menu background, either the loaded image or this screen itself as a fallback;
   * releaseMenuResources frees it.
   */
  private Drawable background;
  /**
   * Cell size of one arrow in arrows.png; static, so it stays 0 until initGridSizes runs.
   */
  private static int arrowWidth;
  private static int arrowHeight;
  /**
   * This table and the four below hold one RGB triple per gameType, read by the matching getters.
   */
  private static int[][] borderColors;

  private static int[][] accentColors;

  private static int[][] highlightColors;

  private static int[][] shadowColors;

  private static int[][] trimColors;

  /**
   * Grid sizes not listed, such as 48, take the default 28 by 36 arrows; 12 and 18 share 10 by 12.
   */
  public final void initGridSizes()
  {
    super.initGridSizes();
    switch (gridSize) {
    case 8:
      arrowWidth = 8;
      arrowHeight = 8;
      break;
    case 12:
    case 18:
      arrowWidth = 10;
      arrowHeight = 12;
      break;
    case 24:
      arrowWidth = 14;
      arrowHeight = 18;
      break;
    case 36:
      arrowWidth = 20;
      arrowHeight = 24;
      break;
    default:
      arrowWidth = 28;
      arrowHeight = 36;
    }

    // The fixed font name is never empty, so the per-size names are never built.
    if ("/fnt_bsnake_18px.gfnt".equals("")) {
      new StringBuffer().append("/fnt_bsnake_").append(gridSize).append("px.gfnt").toString();
      new StringBuffer().append("/fnt_dsnake_").append(gridSize).append("px.gfnt").toString();
      new StringBuffer().append("/fnt_rsnake_").append(gridSize).append("px.gfnt").toString();
    }

    // Each table is rebuilt on every call, and all four rows of each are replaced by literal
    // triples, so the rows new int[4][3] first allocates are not kept.
    borderColors = new int[4][3];
    borderColors[1] = new int[] { 183, 211, 168 };
    borderColors[0] = new int[] { 51, 144, 19 };
    borderColors[2] = new int[] { 15, 17, 78 };
    borderColors[3] = new int[] { 15, 17, 78 };

    accentColors = new int[4][3];
    accentColors[1] = new int[] { 0, 0, 0 };
    accentColors[0] = new int[] { 248, 215, 0 };
    accentColors[2] = new int[] { 242, 19, 255 };
    accentColors[3] = new int[] { 242, 19, 255 };

    highlightColors = new int[4][3];
    highlightColors[1] = new int[] { 183, 211, 168 };
    highlightColors[0] = new int[] { 248, 215, 0 };
    highlightColors[2] = new int[] { 242, 19, 255 };
    highlightColors[3] = new int[] { 255, 158, 0 };

    shadowColors = new int[4][3];
    shadowColors[1] = new int[] { 0, 0, 0 };
    shadowColors[0] = new int[] { 51, 144, 19 };
    shadowColors[2] = new int[] { 15, 17, 78 };
    shadowColors[3] = new int[] { 15, 46, 164 };

    trimColors = new int[4][3];
    trimColors[1] = new int[] { 183, 211, 168 };
    trimColors[0] = new int[] { 248, 215, 0 };
    trimColors[2] = new int[] { 242, 19, 255 };
    trimColors[3] = new int[] { 239, 38, 201 };

    splashImage = "splash_2.jpg";
  }
  /**
   * On a font load failure the stack trace is printed and this.font keeps its previous value.
   */
  public final void loadFont() {
    try {
      String fontName = "/MaxxiBold20px.gfnt";
      if ("/MaxxiBold20px.gfnt".equals(""))
        switch (gridSize) {
        case 8:
          fontName = "/04b038px.gfnt";
          break;
        case 12:
          fontName = "/TeachersPetBold8px.gfnt";
          break;
        case 18:
          fontName = "/MaxxiBold20px.gfnt";
          break;
        case 36:
          fontName = "/Gothic821_32px.gfnt";
          break;
        case 48:
          fontName = "/Gothic821_52px.gfnt";
          break;
        default:
          fontName = "/Gothic821_22px.gfnt";
        }
      this.font = new BitmapFont(fontName);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  /**
   * The -1 arguments are passed to the base constructor unchanged.
   */
  public SnakeMenuScreen() {
    super(GameCanvas.getInstance(), -1, -1);
    
    lives = 3;
    soundEnabled = true;
    volume = 50;
    difficulty = 2;
    pixelSize = 110;
    ImageSource.enabled = true;

    // Grid sizes 8 and 12 change only speed and keep pixelSize 110 and the inherited tileSize; an
    // unlisted size also leaves speed as it was. For example gridSize 24 gives speed 6, pixelSize
    // 150 and tileSize 48.
    switch (gridSize) {
    case 8:
      speed = 1;
      break;
    case 12:
      speed = 3;
      break;
    case 18:
      speed = 5;
      pixelSize = 110;
      tileSize = 36;
      break;
    case 24:
      speed = 6;
      pixelSize = 150;
      tileSize = 48;
      break;
    case 36:
      speed = 10;
      pixelSize = 220;
      tileSize = 72;
      break;
    case 48:
      speed = 12;
      pixelSize = 300;
      tileSize = 96;
    }

    paused = false;

    defaultColor = new int[] { 0, 49, 15 };
    autoRepeat = true;
    GameCanvas.pauseOnHide = false;

    musicOn = true;

    Branding.vendor = "gamestudio";
    // Applies the volume of 50 set above to the shared sound manager.
    GameCanvas.soundManager.setVolume(volume);
  }

  /**
   * Resets the menu colour, which createGameScreen replaces per variant, before handing off to the
   * base start logic.
   */
  public final void onStart()
  {
    MenuTheme.menuColor = new int[] { 255, 160, 30 };
    int[] textColor = { 0, 0, 0 };
    super.onStart();
  }
  /**
   * Returns null when gameType is outside 0 to 3, when the sheet fails to load, or when the key is
   * unknown. The sheet is picked by gameType and the source coordinates by the key.
   */
  public final Sprite createSprite(String key) {
    int type = this.gameType;

    // The layout routines of all four screens run before any branch below reads their static sheet
    // coordinates.
    DeluxeSnakeScreen.configureLayout();
    SnakeScreen.computeLayout();

    SnakeGameScreen.setupDimensions();

    InfiniteSnakeScreen.computeLayout();

    Image image;
    try {
      switch (type) {
      case 0:
        image = GameCanvas.loadImage("deluxesnake.png");
        break;
      case 1:
        image = GameCanvas.loadImage("snake.png");
        break;
      case 2:
        image = GameCanvas.loadImage("battlesnake.png");
        break;
      case 3:
        image = GameCanvas.loadImage("infinitesnake.png");
        break;
      default:
        return null;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    Sprite result;
    if (key.equals("<retrofood>")) {
      Drawable drawable = new Drawable(image, SnakeGameScreen.foodSrcX, 0, SnakeGameScreen.foodWidth, SnakeGameScreen.foodHeight, 2);
      drawable.setFrameDelay(2);

      result = new Sprite(drawable);
    }
    else if (key.equals("<mushrooms>")) {
      // Four sprites sit symmetrically around x = 0 with a gap of gridSize / 4. With gridSize 24
      // the gap is 6: the first starts at 3, the second 6 past its right edge, the third ends at
      // -3, and the fourth ends 6 before the third's left edge.
      SpriteGroup group = new SpriteGroup();
      // Skips two food cells across the sheet; a foodWidth of 12 gives srcX 24.
      int srcX = 0 + (DeluxeSnakeScreen.foodWidth << 1);
      int srcY = DeluxeSnakeScreen.foodSheetY;

      Drawable drawable = new Drawable(image, srcX, srcY, DeluxeSnakeScreen.foodWidth, DeluxeSnakeScreen.foodHeight, 2);
      drawable.setFrameDelay(2);
      Sprite first = new Sprite(drawable);
      first.setLeft(gridSize / 4 / 2);
      group.addChild(first);

      // The += runs before the call, so each later sprite reads the next row down, one foodHeight
      // lower than the last.
      drawable = new Drawable(image, srcX, srcY += DeluxeSnakeScreen.foodHeight, DeluxeSnakeScreen.foodWidth, DeluxeSnakeScreen.foodHeight, 2);
      drawable.setFrameDelay(2);
      Sprite second = new Sprite(drawable);
      second.setLeft(first.getRight() + gridSize / 4);
      group.addChild(second);

      drawable = new Drawable(image, srcX, srcY += DeluxeSnakeScreen.foodHeight, DeluxeSnakeScreen.foodWidth, DeluxeSnakeScreen.foodHeight, 2);
      drawable.setFrameDelay(2);
      Sprite third = new Sprite(drawable);
      third.setRight(0 - gridSize / 4 / 2);
      group.addChild(third);

      drawable = new Drawable(image, srcX, srcY += DeluxeSnakeScreen.foodHeight, DeluxeSnakeScreen.foodWidth, DeluxeSnakeScreen.foodHeight, 2);
      drawable.setFrameDelay(2);
      Sprite fourth = new Sprite(drawable);
      fourth.setRight(third.getBounds()[0] - gridSize / 4);
      group.addChild(fourth);
      result = group;
    } else if (key.equals("<ghosts>")) {
      System.out.println("ghosts");

      int srcX = DeluxeSnakeScreen.bonusSheetX;
      int srcY = DeluxeSnakeScreen.bonusSheetY;

      SpriteGroup group = new SpriteGroup();

      // Each sprite gets its own copy() of the preceding drawable; only the second and third call
      // setFrame(2) on theirs. Placement follows the same four-slot layout as the mushrooms.
      Drawable drawable = new Drawable(image, srcX, srcY, DeluxeSnakeScreen.bonusWidth, DeluxeSnakeScreen.bonusHeight, 4, 16, 127);
      drawable.setFrameDelay(2);

      Drawable frame = drawable.copy();
      Sprite first = new Sprite(frame);
      first.setLeft(gridSize / 4 / 2);
      group.addChild(first);

      frame = frame.copy();
      frame.setFrame(2);
      Sprite second = new Sprite(frame);
      second.setLeft(first.getRight() + gridSize / 4);
      group.addChild(second);

      frame = frame.copy();
      frame.setFrame(2);
      Sprite third = new Sprite(frame);
      third.setRight(0 - gridSize / 4 / 2);
      group.addChild(third);

      frame = frame.copy();
      Sprite fourth = new Sprite(frame);
      fourth.setRight(third.getBounds()[0] - gridSize / 4);
      group.addChild(fourth);
      result = group;
    } else if (key.equals("<powerpills>")) {
      System.out.println("powerpills");
      SpriteGroup group = new SpriteGroup();

      // All four sprites share this one Drawable instance.
      Drawable drawable = new Drawable(image, DeluxeSnakeScreen.powerPillSheetX, DeluxeSnakeScreen.powerPillSheetY, DeluxeSnakeScreen.powerPillWidth, DeluxeSnakeScreen.powerPillHeight, 1);

      Sprite first = new Sprite(drawable);
      first.setLeft(gridSize / 4 / 2);
      group.addChild(first);
      Sprite second = new Sprite(drawable);
      second.setLeft(first.getRight() + gridSize / 4);
      group.addChild(second);
      Sprite third = new Sprite(drawable);
      third.setRight(0 - gridSize / 4 / 2);
      group.addChild(third);
      Sprite fourth = new Sprite(drawable);
      fourth.setRight(third.getBounds()[0] - gridSize / 4);
      group.addChild(fourth);
      result = group;
    } else if (key.equals("<dots>")) {
      SpriteGroup group = new SpriteGroup();

      // As with the power pills, one Drawable is shared by all four sprites.
      Drawable drawable = new Drawable(image, DeluxeSnakeScreen.pelletSheetX, DeluxeSnakeScreen.pelletSheetY, DeluxeSnakeScreen.pelletWidth, DeluxeSnakeScreen.pelletHeight, 1);

      Sprite first = new Sprite(drawable);
      first.setLeft(gridSize / 4 / 2);
      group.addChild(first);
      Sprite second = new Sprite(drawable);
      second.setLeft(first.getRight() + gridSize / 4);
      group.addChild(second);
      Sprite third = new Sprite(drawable);
      third.setRight(0 - gridSize / 4 / 2);
      group.addChild(third);
      Sprite fourth = new Sprite(drawable);
      fourth.setRight(third.getBounds()[0] - gridSize / 4);
      group.addChild(fourth);
      result = group;
    } else if (key.equals("<battlefood>")) {
      Drawable drawable = new Drawable(image, SnakeScreen.foodX, SnakeScreen.foodY, SnakeScreen.foodW, SnakeScreen.foodH, 4);
      drawable.setFrameDelay(2);

      result = new Sprite(drawable);
    }
    else if (key.equals("<enemy>")) {
      // The pieces touch with no gap around x = 0: from left to right the fourth (tail), the third
      // (body), then across zero the first (body) and the second (head).
      SpriteGroup group = new SpriteGroup();
      Drawable drawable = new Drawable(image, SnakeScreen.enemyBodyX + SnakeScreen.tileWidth, SnakeScreen.enemyBodyY, SnakeScreen.enemyBodyW, SnakeScreen.enemyBodyH, 1);

      Sprite first = new Sprite(drawable);
      first.setLeft(0);
      group.addChild(first);

      drawable = new Drawable(image, SnakeScreen.enemyHeadX, SnakeScreen.enemyHeadY, SnakeScreen.enemyHeadW, SnakeScreen.enemyHeadH, 2, 16, 127);
      drawable.setFrameDelay(2);

      Sprite second = new Sprite(drawable);
      second.setLeft(first.getRight());
      group.addChild(second);

      drawable = new Drawable(image, SnakeScreen.enemyBodyW, SnakeScreen.enemyBodyY, SnakeScreen.enemyBodyW, SnakeScreen.enemyBodyH, 1);

      Sprite third = new Sprite(drawable);
      third.setRight(0);
      group.addChild(third);

      // The fourth piece is cut from the tail cell but sized with the body width and height.
      drawable = new Drawable(image, SnakeScreen.enemyTailX + SnakeScreen.tileWidth, SnakeScreen.enemyTailY, SnakeScreen.enemyBodyW, SnakeScreen.enemyBodyH, 1);

      Sprite fourth = new Sprite(drawable);
      fourth.setRight(third.getBounds()[0]);
      group.addChild(fourth);
      result = group;
    }
    else if (key.equals("<generator>")) {
      Drawable drawable = new Drawable(image, SnakeScreen.spawnPointX, SnakeScreen.spawnPointY, SnakeScreen.spawnPointW, SnakeScreen.spawnPointH, 1);
      result = new Sprite(drawable);
    } else if (key.equals("<infinifood>")) {
      System.out.println("Adding Infini Food!");
      Drawable drawable = new Drawable(image, SnakeGame.foodSheetX, SnakeGame.foodSheetY, SnakeGame.foodSheetWidth, SnakeGame.foodSheetHeight, 4);
      drawable.setFrameDelay(2);
      result = new Sprite(drawable);
    }
    else if (key.equals("<infinienemy>")) {
      // Built the same way as the enemy above, using the InfiniteSnake sheet coordinates.
      SpriteGroup group = new SpriteGroup();

      Drawable drawable = new Drawable(image, SnakeGame.enemyBodySheetX + SnakeGame.tileWidth, SnakeGame.enemyBodySheetY, SnakeGame.enemyBodySheetWidth, SnakeGame.enemyBodySheetHeight, 1);

      Sprite first = new Sprite(drawable);
      first.setLeft(0);
      group.addChild(first);

      drawable = new Drawable(image, SnakeGame.enemyHeadSheetX, SnakeGame.enemyHeadSheetY, SnakeGame.enemyHeadSheetWidth, SnakeGame.enemyHeadSheetHeight, 2, 16, 127);
      drawable.setFrameDelay(2);

      Sprite second = new Sprite(drawable);
      second.setLeft(first.getRight());
      group.addChild(second);

      drawable = new Drawable(image, SnakeGame.enemyBodySheetWidth, SnakeGame.enemyBodySheetY, SnakeGame.enemyBodySheetWidth, SnakeGame.enemyBodySheetHeight, 1);

      Sprite third = new Sprite(drawable);
      third.setRight(0);
      group.addChild(third);

      drawable = new Drawable(image, SnakeGame.enemyTailSheetX + SnakeGame.tileWidth, SnakeGame.enemyTailSheetY, SnakeGame.enemyBodySheetWidth, SnakeGame.enemyBodySheetHeight, 1);

      Sprite fourth = new Sprite(drawable);
      fourth.setRight(third.getBounds()[0]);
      group.addChild(fourth);
      result = group;
    }
    else if (key.equals("<infinibomb>")) {
      Drawable drawable = new Drawable(image, InfiniteSnakeScreen.bombSheetX, InfiniteSnakeScreen.bombSheetY, InfiniteSnakeScreen.bombSheetWidth, InfiniteSnakeScreen.bombSheetHeight, 1);

      result = new Sprite(drawable);
    }
    else if (key.equals("<infiniobstruction>")) {
      // Cuts a three-by-three block of obstruction tiles; with 8-pixel tiles that is a 24 by 24
      // region.
      Drawable drawable = new Drawable(image, InfiniteSnakeScreen.obstructionSheetX, InfiniteSnakeScreen.obstructionSheetY, InfiniteSnakeScreen.obstructionTileWidth * 3, InfiniteSnakeScreen.obstructionTileHeight * 3, 1);

      result = new Sprite(drawable);
    }
    else {
      System.out.println("Unknown instructions sprite " + key);
      return null;
    }
    return result;
  }
  /**
   * Sets the menu colour for the variant and constructs its screen. A gameType outside 0 to 3 gets
   * the same colour and screen type as 2.
   */
  public final Component createGameScreen() {
    Component screen;
    int[] textColor;
    switch (this.gameType) {
    case 0:
      MenuTheme.menuColor = new int[] { 226, 255, 57 };
      textColor = new int[] { 0, 0, 0 };

      screen = new DeluxeSnakeScreen(this);
      break;
    case 1:
      MenuTheme.menuColor = new int[] { 199, 238, 159 };
      textColor = new int[] { 0, 0, 0 };

      screen = new SnakeGameScreen(this);
      break;
    case 2:
      MenuTheme.menuColor = new int[] { 69, 221, 155 };
      textColor = new int[] { 0, 0, 0 };

      screen = new SnakeScreen(this);
      break;
    case 3:
      MenuTheme.menuColor = new int[] { 255, 142, 22 };
      textColor = new int[] { 0, 0, 0 };

      screen = new InfiniteSnakeScreen(this);
      break;
    default:
      MenuTheme.menuColor = new int[] { 69, 221, 155 };
      textColor = new int[] { 0, 0, 0 };

      screen = new SnakeScreen(this);
    }
    return screen;
  }

  /**
   * Order: menu colour, then stopping sounds and showing the menu, then the background, then the
   * intro snakes. If the intro image fails to load, the method returns with only the background
   * added.
   */
  public final void showMenu()
  {
    MenuTheme.menuColor = new int[] { 255, 160, 30 };
    int[] textColor = { 0, 0, 0 };
    showMenuState();

    try {
      Image backgroundImage = GameCanvas.loadImage("menubg.jpg");
      ImageSource source = new ImageSource(backgroundImage);
      this.background = new Drawable(source);
    }
    catch (Exception e) {
      e.printStackTrace();

      // Fallback uses this screen as the drawable, whose draw method paints green horizontal
      // lines.
      this.background = new Drawable(this);
    }
    Sprite backgroundSprite = new Sprite(this.background);
    backgroundSprite.position[0] = GameCanvas.width / 2;
    backgroundSprite.setTop(0);
    this.rootGroup.addChild(backgroundSprite);

    Image image;
    try
    {
      // The 352-wide intro sheet is used only when gridSize is 48 and the screen is at least 704
      // pixels wide.
      if ((gridSize == 48) && (GameCanvas.width >= 704))
        image = GameCanvas.loadImage("introsnake_352w.png");
      else
        image = GameCanvas.loadImage("introsnake.png");
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }

    int headX = DeluxeSnakeScreen.headSheetX;
    int headY = DeluxeSnakeScreen.headSheetY;
    int headWidth = DeluxeSnakeScreen.headWidth;
    int headHeight = DeluxeSnakeScreen.headHeight;
    int tailX = DeluxeSnakeScreen.tailSheetX;
    int tailY = DeluxeSnakeScreen.tailSheetY;
    int tailWidth = DeluxeSnakeScreen.tailWidth;
    int tailHeight = DeluxeSnakeScreen.tailHeight;
    int bodyWidth = DeluxeSnakeScreen.bodyWidth;
    int bodyHeight = DeluxeSnakeScreen.bodyHeight;

    // Overlap between body segments of the intro snakes.
    int spacing = 2;
    // Grid sizes not listed keep the initial overlap of 2.
    switch (gridSize) {
    case 8:
    case 12:
    case 18:
      spacing = 2;
      break;
    case 24:
      spacing = 3;
      break;
    case 36:
      spacing = 4;
      break;
    case 48:
      spacing = 6;
    }

    // Left snake, built downwards from its head.
    SpriteGroup leftGroup = new SpriteGroup();

    // The left head is taken two head widths into the sheet and the right head three; with
    // headWidth 12 these are headX + 24 and headX + 36.
    Drawable drawable = new Drawable(image, headX + (headWidth << 1), headY, headWidth, headHeight, 2, 16, 127);
    drawable.setFrameDelay(2);

    Sprite head = new Sprite(drawable);
    leftGroup.addChild(head);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    Sprite segment1 = new Sprite(drawable);
    // The first segment touches the head; each later piece overlaps the one above it by spacing.
    // With bodyHeight 12 and spacing 3, each segment starts 9 pixels below the previous one.
    segment1.setTop(head.getBottom());
    leftGroup.addChild(segment1);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    Sprite segment2 = new Sprite(drawable);
    segment2.setTop(segment1.getBottom() - spacing);
    leftGroup.addChild(segment2);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    Sprite segment3 = new Sprite(drawable);
    segment3.setTop(segment2.getBottom() - spacing);
    leftGroup.addChild(segment3);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    Sprite segment4 = new Sprite(drawable);
    segment4.setTop(segment3.getBottom() - spacing);
    leftGroup.addChild(segment4);

    // The tail comes from the row one tailHeight below tailY, shifted two tail widths across; the
    // right snake uses the unshifted tailX.
    drawable = new Drawable(image, tailX + (tailWidth << 1), tailY + tailHeight, tailWidth, tailHeight, 2);
    drawable.setFrameDelay(2);
    Sprite tail = new Sprite(drawable);
    tail.setTop(segment4.getBottom() - spacing);
    leftGroup.addChild(tail);

    // The left snake is centred vertically, a quarter of the way across the space beside the menu.
    // With width 240 and menuWidth 160 it sits at x 20, and the right snake at 220.
    leftGroup.position[0] = (GameCanvas.width - menuWidth) / 4;
    leftGroup.position[1] = (GameCanvas.height / 2);

    // The two snakes get mirrored settings: attribute 3 is -gridSize / 4 here and +gridSize / 4
    // for the right one. Attributes 1 and 0 are derived from the group's y position relative to
    // its bottom and top edges, plus the screen height.
    ViewAnchor effect = new PropertyEffect(leftGroup, 16);

    effect.setAttribute(3, 0 - gridSize / 4);
    effect.setAttribute(10220222, 0);
    effect.setAttribute(4, 7);
    effect.setAttribute(1, leftGroup.position[1] - leftGroup.getBottom());

    effect.setAttribute(0, GameCanvas.height + (leftGroup.position[1] - leftGroup.getBounds()[1]));

    leftGroup.addEffect(effect);
    this.rootGroup.addChild(leftGroup);

    // Right snake, built upwards from its head.
    SpriteGroup rightGroup = new SpriteGroup();

    drawable = new Drawable(image, headX + headWidth * 3, headY, headWidth, headHeight, 2, 16, 127);
    drawable.setFrameDelay(2);

    head = new Sprite(drawable);
    rightGroup.addChild(head);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    segment1 = new Sprite(drawable);
    // Built upwards: each segment's bottom sits spacing pixels below the top of the piece before
    // it, so neighbours overlap by spacing.
    segment1.setBottom(head.getBounds()[1] + spacing);
    rightGroup.addChild(segment1);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    segment2 = new Sprite(drawable);
    segment2.setBottom(segment1.getBounds()[1] + spacing);
    rightGroup.addChild(segment2);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    segment3 = new Sprite(drawable);
    segment3.setBottom(segment2.getBounds()[1] + spacing);
    rightGroup.addChild(segment3);

    drawable = new Drawable(image, 0, 0, bodyWidth, bodyHeight, 1);
    segment4 = new Sprite(drawable);
    segment4.setBottom(segment3.getBounds()[1] + spacing);
    rightGroup.addChild(segment4);

    drawable = new Drawable(image, tailX, tailY + tailHeight, tailWidth, tailHeight, 2);
    drawable.setFrameDelay(2);
    tail = new Sprite(drawable);
    tail.setBottom(segment4.getBounds()[1] + spacing);
    rightGroup.addChild(tail);

    rightGroup.position[0] = (GameCanvas.width - (GameCanvas.width - menuWidth) / 4);
    rightGroup.position[1] = (GameCanvas.height / 2);

    effect = new PropertyEffect(rightGroup, 16);
    effect.setAttribute(3, gridSize / 4);
    effect.setAttribute(10220222, 0);
    effect.setAttribute(4, 7);
    effect.setAttribute(1, rightGroup.position[1] - rightGroup.getBottom());

    effect.setAttribute(0, GameCanvas.height + (rightGroup.position[1] - rightGroup.getBounds()[1]));

    rightGroup.addEffect(effect);
    this.rootGroup.addChild(rightGroup);
  }

  /**
   * Adds the background image centred horizontally at the top of the given group; if loading fails
   * the trace is printed and nothing is added.
   */
  public final void drawMenuBackground(SpriteGroup group) {
    try {
      Drawable drawable = new Drawable(GameCanvas.loadImage("menubg.jpg"));
      Sprite sprite = new Sprite(drawable);
      sprite.position[0] = (GameCanvas.width / 2);

      sprite.setTop(0);
      group.addChild(sprite);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The background is nulled after release, so a repeated call skips it; the root group's children
   * are cleared as well.
   */
  public final void releaseMenuResources() {
    if (this.background != null) {
      this.background.release();
      this.background = null;
    }
    if (this.rootGroup != null)
      this.rootGroup.clearChildren();
  }

  /**
   * arrows.png is read as a two-by-two grid of arrowWidth by arrowHeight cells: slot 1 top-left, 3
   * top-right, 0 bottom-left, 2 bottom-right. If either image fails to load, all four slots get
   * empty drawables, so every index stays non-null.
   */
  public final void loadArrowSprites()
  {
    this.arrowSprites = new Drawable[4];
    System.out.println("Arrow Size " + arrowWidth + "," + arrowHeight + ", Grid Size is " + gridSize);

    Image image;
    try {
      image = GameCanvas.loadImage("arrows.png");
      this.menuIcon = new Drawable(GameCanvas.loadImage("menu_icon.png"));
    } catch (Exception e) {
      this.arrowSprites[3] = new Drawable();
      this.arrowSprites[1] = new Drawable();
      this.arrowSprites[0] = new Drawable();
      this.arrowSprites[2] = new Drawable();
      return;
    }

    this.arrowSprites[1] = new Drawable(image, 0, 0, arrowWidth, arrowHeight, 1);
    this.arrowSprites[3] = new Drawable(image, arrowWidth, 0, arrowWidth, arrowHeight, 1);
    this.arrowSprites[0] = new Drawable(image, 0, arrowHeight, arrowWidth, arrowHeight, 1);
    this.arrowSprites[2] = new Drawable(image, arrowWidth, arrowHeight, arrowWidth, arrowHeight, 1);
  }
  /**
   * This getter and the four below index their table by gameType. The tables are null until
   * initGridSizes runs, and a gameType outside 0 to 3 throws ArrayIndexOutOfBoundsException.
   */
  public final int[] getAccentColors() {
    return accentColors[this.gameType];
  }

  public final int[] getBorderColors() {
    return borderColors[this.gameType];
  }

  public final int[] getHighlightColors() {
    return highlightColors[this.gameType];
  }

  public final int[] getShadowColors() {
    return shadowColors[this.gameType];
  }

  public final int[] getTrimColors() {
    return trimColors[this.gameType];
  }

  /**
   * Type 2 and any unlisted value fall through to the last name.
   */
  public final String getSnakeName(int type) {
    switch (type) {
    case 0:
      return "DeluxeSnake";
    case 1:
      return "RetroSnake";
    case 3:
      return "InfiniteSnake";
    }
    return "BattleSnake";
  }

  /**
   * Type 0 gives 5000, type 1 gives 50, and every other type gives 500.
   */
  public final int getScoreValue(int type)
  {
    switch (type) {
    case 0:
      return 5000;
    case 1:
      return 50;
    }
    return 500;
  }

  /**
   * Type 0 gives 2500, type 1 gives 50, and every other type gives 500.
   */
  public final int getPointValue(int type)
  {
    switch (type) {
    case 0:
      return 2500;
    case 1:
      return 50;
    }
    return 500;
  }

  /**
   * Only type 1 is reported as disabled.
   */
  public final boolean isModeEnabled(int type)
  {
    switch (type) {
    case 0:
      return true;
    case 1:
      return false;
    }
    return true;
  }

  public final void showMenuState()
  {
    // All sounds stop before the menu named "menu" is shown.
    GameCanvas.soundManager.stopAll();
    show(findMenu("menu"), 0);
  }

  /**
   * Draws one-pixel lines on odd rows across the whole screen, ignoring the x and y offsets; a
   * height of 4 gives lines at rows 1 and 3.
   */
  public final boolean draw(Graphics graphics, int x, int y) {
    graphics.setColor(67, 114, 18);

    int lineY = 0;
    while (lineY < GameCanvas.height) {
      graphics.drawLine(0, lineY + 1, GameCanvas.width, lineY + 1);
      lineY += 2;
    }
    return true;
  }

  protected final void computeAreaWidth()
  {
    // Board width plus a border on each side; a board of 200 with a border of 4 gives 208.
    areaWidth = DeluxeSnakeScreen.boardWidth + (DeluxeSnakeScreen.borderWidth << 1);
  }

  protected final void computeAreaHeight()
  {
    // Same rule vertically: board height plus twice the border width.
    areaHeight = DeluxeSnakeScreen.boardHeight + (DeluxeSnakeScreen.borderWidth << 1);
  }
}
