package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import legend.MyMIDlet;

public final class Game
  extends FullCanvas
  implements Runnable
{
  /**
   * System face, plain style, small size.
   */
  static final Font font = Font.getFont(0, 0, 8);

  static int state;

  private void drawTipScreen(Graphics gr)
  {
    // -1 marks that no tip is chosen yet. A tip is picked from textTable[8] once, then wrapped to
    // 200 pixels with '@' as the break mark.
    if (dialogWidth == -1) {
      dialogWidth = ResourceLoader.randomRange(0, textTable[8].length);
      dialogTexts = ResourceLoader.wrapText(textTable[8][dialogWidth], font, 200, '@');
    }

    gr.setClip(0, 0, 240, 320);
    gr.setColor(0);
    gr.fillRect(0, 0, 240, 320);

    gr.setClip(0, 0, 240, 320);
    gr.setColor(1024);
    gr.fillRect(0, 290, 240, 14);

    gr.setColor(2565929);
    gr.fillRect(0, 292, 240, 10);

    gr.setColor(16746514);
    // The bar's filled width is keyPressCount pixels, so 240 fills the screen width.
    gr.fillRect(0, 292, keyPressCount, 10);

    gr.setColor(7943344);
    // Anchor 17 is HCENTER|TOP and 20 is TOP|LEFT.
    gr.drawString("游戏提示", 120, 20, 17);

    gr.setColor(16777215);
    if (dialogWidth != -1) {
      for (int line = 0; line < dialogTexts.length; line++)
        gr.drawString(dialogTexts[line], 20, 58 + line * font.getHeight(), 20);
    }
  }

  private void initGame()
  {
    dialogTable = ResourceLoader.loadDialogs();

    ResourceLoader.equipNames = ResourceLoader.loadEquipNames(1);
    ResourceLoader.loadStringArray(2);
    state = 4;
    initRoute(1);

    // A new game starts its play-time counter at zero.
    frameStartMillis = System.currentTimeMillis();
    ResourceLoader.timeStamp = 0;
    Collision.levelInfo = new int[7][5];
    Collision.savedStates = new short[26][6];
    Collision.savedCount = 0;
    Collision.linkValues = new short[104];
    GameData.stageStates = null;
    GameData.stageStates = new byte[19];
    GameData.setCurrentStage(0);
    GameData.setProgress(0);

    for (int slot = 0; slot < 2; slot++)
      ResourceLoader.actorImages[slot] = null;
    actors[0].init(35, 100, 2, 100);
    // Enemy i takes its position from anchorCoords[2i] and anchorCoords[2i+1].
    enemies[0].setup(31, 0, anchorCoords[0], anchorCoords[1], 1, 0, 150, 150, 100, 100, 0, 10, 0, 8, 20, 2, 20);

    enemies[1].setup(32, 0, anchorCoords[2], anchorCoords[3], 5, 0, 250, 250, 120, 120, 0, 15, 0, 5, 10, 1, 10);

    enemies[2].setup(33, 0, anchorCoords[4], anchorCoords[5], 10, 0, 300, 300, 200, 200, 0, 20, 0, 6, 10, 1, 10);

    Actor.resetTables();
    ResourceLoader.counters[0] = 1;

    assets.loadSkipData();
    assets.loadRoleData();
    assets.loadFrameData();
    assets.loadEffectData();

    gameMode = 1;
    levelNumber = 50;
    Camera.mapId = 6;
    Camera.setSelectedId(1);
    ResourceLoader.loadActorImage(0);
    actors[0].init(100, 120, 2, 5000);
    setScreenState(4);
    changeMode(1);
    phase = 3;
    debugMode = true;
    alphaLevel = 255;
    animFrame = 0;
    textScroll = 0;
  }

  private static void drawFooterImages(Graphics gr, int layout)
  {
    gr.setClip(0, 0, 240, 320);
    if (layout == 0)
    {
      // Buttons sit in the bottom-left and bottom-right corners, 1 pixel above the edge. Layout 0
      // draws both, layout 1 only the right, and any other value draws nothing.
      gr.drawImage(ResourceLoader.buttonImages[0], 0, 320 - ResourceLoader.buttonImages[0].getHeight() - 1, 20);

      gr.drawImage(ResourceLoader.buttonImages[1], 240 - ResourceLoader.buttonImages[1].getWidth(), 320 - ResourceLoader.buttonImages[1].getHeight() - 1, 20);
    }

    if (layout == 1)
      gr.drawImage(ResourceLoader.buttonImages[1], 240 - ResourceLoader.buttonImages[1].getWidth(), 320 - ResourceLoader.buttonImages[1].getHeight() - 1, 20);
  }

  private void drawTimeTable(Graphics gr, int value, int x, int y)
  {
    int[] time;
    (time = new int[3])[0] = 0;
    time[1] = 0;
    time[2] = 0;
    for (int row = 0; row < 4; row++)
      ResourceLoader.drawImageClipped(gr, 0, row * ResourceLoader.menuSubImages[0].getHeight() / 4, ResourceLoader.menuSubImages[0].getWidth(), ResourceLoader.menuSubImages[0].getHeight() / 4, 15, 43 + row * 50, ResourceLoader.menuSubImages[0]);

    GameMenu.frameTick += 1;
    gr.setClip(0, 0, 240, 320);
    gr.setColor(16706746);
    for (int slot = 0; slot < 4; slot++)
    {
      gr.drawImage(ResourceLoader.menuSubImages[1], 26 + ResourceLoader.menuSubImages[0].getWidth(), 37 + slot * 50, 20);

      // The selected slot's frame is drawn only on some frames, so it flickers.
      if ((slot == this.selIndex) && (GameMenu.randomInt(10) <= 5))
        gr.drawImage(ResourceLoader.menuSubImages[2], 23 + ResourceLoader.menuSubImages[0].getWidth(), 37 + slot * 50 - 3, 20);

      // Split the stored play time in seconds into hours, minutes and seconds
      time[0] = (ResourceLoader.timeRecord[(slot * 2 + 1)] / 3600);
      time[1] = ((ResourceLoader.timeRecord[(slot * 2 + 1)] - time[0] * 3600) / 60);

      time[2] = (ResourceLoader.timeRecord[(slot * 2 + 1)] - time[0] * 3600 - time[1] * 60);

      // timeRecord holds two ints per slot. The first is 1 for a used slot. The second is play
      // time in seconds.
      if (ResourceLoader.timeRecord[(slot * 2)] == 1)
        drawOutlinedText(gr, new StringBuffer().append(time[0] < 10 ? "0" : "").append(time[0]).append("：").append(time[1] < 10 ? "0" : "").append(time[1]).append("：").append(time[2] < 10 ? "0" : "").append(time[2]).toString(), 28 + ResourceLoader.menuSubImages[0].getWidth() + ResourceLoader.menuSubImages[1].getWidth() / 2, 45 + slot * 50, 5446940, 16773377, 17);
      else
        drawOutlinedText(gr, "空", 26 + ResourceLoader.menuSubImages[0].getWidth() + ResourceLoader.menuSubImages[1].getWidth() / 2, 43 + slot * 50, 5446940, 16773377, 17);
    }
  }

  private static void drawListScreen(Graphics gr)
  {
    gr.setClip(0, 0, 240, 320);
    gr.setColor(51183);
    gr.fillRect(0, 0, 240, 320);
    ResourceLoader.drawImageClipped(gr, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);

    ResourceLoader.drawImageClipped(gr, 0, ResourceLoader.menuImages[0].getHeight() / 5 * 3, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 27, ResourceLoader.menuImages[0]);
    gr.setColor(3613786);
    // cursorX lines per page, cursorY is the page; page 2 with 8 per page shows labels 16..23. The
    // loop stops at the last label.
    for (int line = 0; (line < cursorX) && (line + cursorY * cursorX <= labels.length - 1); line++)
      gr.drawString(labels[(line + cursorY * cursorX)], (240 - backupY) / 2 + 3, 83 + line * font.getHeight(), 20);

    GameMenu.frameTick += 1;
    // Blinking arrow while more pages follow
    if ((cursorY != lastPage) && (cursorY != lastPage) && (GameMenu.randomInt(20) < 10))
    {
        gr.setColor(460590);
        for (int step = 0; step < 4; step++) {
            gr.drawLine(120 - step, 310 - step, step + 120, 310 - step);
        }
    }

    drawFooterImages(gr, 1);
  }

  private static void onKeyAction(int key)
  {
    // cursorY2 0 shows the two-option prompt and 1 shows the result message. Keys 1 and 2 move the
    // choice, wrapping between 0 and 1. Keys 5 and 10 confirm and key 6 leaves.
    switch (cursorY2)
    {
    case 0:
      switch (key)
      {
      case 1:
        cameraBaseX = ResourceLoader.previousWrapIndex(0, 1, cameraBaseX);
        return;
      case 2:
        cameraBaseX = ResourceLoader.nextWrapIndex(0, 1, cameraBaseX);
        return;
      case 5:
      case 10:
        switch (cameraBaseX)
        {
        case 0:
          // Option 0 costs 1000 from Actor.cameraOffset and needs enemyCount above 1. enemies[0]
          // to enemies[enemyCount-2] each get 10 more maxHpBonus.
          if (Actor.cameraOffset >= 1000)
          {
            if (enemyCount > 1) {
              Actor.retreatCamera(1000);
              message = "全体生命上限增加10点";

              for (int member = 1; member < enemyCount; member++)
                enemies[(member - 1)].maxHpBonus += 10;
            }
            else {
              message = "您不会武功喝不了酒。";
            }
          }
          else {
            message = "金币不足";
          }

          cursorY2 = 1;
          return;
        case 1:
          currentScreen = 0;
          return;
        default:
          return;
        }
      case 6:
        currentScreen = 0;
        break;
      default:
        break;
      }
      return;
    case 1:
      // Any nonzero key closes the result message.
      if (key != 0)
        currentScreen = 0;
      break;
    default:
      break;
    }
  }

  private static void updateStateTimer()
  {
    switch (cursorX2)
    {
    case 0:
      return;
    case 1:
      // The post-increment compares the old value, so the bonuses are copied on the 102nd update
      // after moneyCap is 0. Then the message state 2 follows.
      if (moneyCap++ > 100) {
        for (int member = 1; member < enemyCount; member++) {
          enemies[(member - 1)].savedBonus = enemies[(member - 1)].maxHpBonus;

          enemies[(member - 1)].savedBase = enemies[(member - 1)].baseValue;
        }

        moneyCap = 0;
        cursorX2 = 2;
      }
      break;
    default:
      break;
    }
  }

  static void resetFrameTimer()
  {
    frameStartMillis = System.currentTimeMillis();
  }

  static void accumulateElapsed()
  {
    frameEndMillis = System.currentTimeMillis();
    // Only whole seconds since frameStartMillis are added, so 1999 ms adds 1. resetFrameTimer must
    // run before the next interval, or the same time is counted again.
    ResourceLoader.timeStamp += (int)((frameEndMillis - frameStartMillis) / 1000L);
  }

  private static void openWebsite() {
    try {
      MyMIDlet.instance.platformRequest("http://wap.games.example/?from=game\n");
    } catch (ConnectionNotFoundException notFound) {
      System.out.println(new StringBuffer().append("访问网站出错").append(notFound).toString());
    }
  }

  private static void drawExitDialog(Graphics gr)
  {
    gr.drawImage(ResourceLoader.menuImages[3], 120, 0, 17);

    gr.setColor(16777215);
    // The second page of the exit dialog shows the link text, with left and right soft-key labels.
    if (exitRequested)
    {
      String[] lines = { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };

      for (int line = 0; line < lines.length; line++)
        gr.drawString(lines[line], 120, 80 + line * 22, 17);

      gr.drawString("确定", 1, 320 - font.getHeight(), 20);

      gr.drawString("退出", 240 - font.stringWidth("退出"), 320 - font.getHeight(), 20);
    }
    else
    {
      gr.drawString("是否退出游戏？", 120, 160, 17);

      gr.drawString("是", 1, 320 - font.getHeight(), 20);

      gr.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 20);
    }
  }

  public static void loadGame(int slot)
  {
    // On a failed read only loadFailed is set; the current game state is left as it was.
    if (!ResourceLoader.loadRecord(slot)) {
      loadFailed = 1;
      return;
    }
    for (int index = 0; index < 2; index++)
      ResourceLoader.actorImages[index] = null;
    exitPending = false;
    dialogTable = ResourceLoader.loadDialogs();
    ResourceLoader.equipNames = ResourceLoader.loadEquipNames(1);
    ResourceLoader.loadStringArray(2);
    // The play-time counter resumes from the slot's stored seconds.
    ResourceLoader.timeStamp = ResourceLoader.timeRecord[(slot << 1) + 1];
    cursorX3 = 0;
    cursorRow = 0;
    ResourceLoader.loadActorImage(0);
    actors[0].reset();

    // Four values are kept for every unit of the first group
    Npc.savedData = new int[units[0].length << 2];
    for (int index = 0; index < units[0].length; index++) {
      Npc.savedData[index << 2] = units[0][index].x;
      Npc.savedData[(index << 2) + 1] = units[0][index].y;
      Npc.savedData[(index << 2) + 2] = units[0][index].direction;
      Npc.savedData[(index << 2) + 3] = units[0][index].status;
    }
    // Selected ids 1, 7, 13, … open screen 0; any other id opens screen 1.
    if ((Camera.getSelectedId() - 1) % 6 == 0)
      currentScreen = 0;
    else
      currentScreen = 1;
    setScreenState(4);
  }

  private void drawCurrentScene(Graphics gr)
  {
      switch(currentScreen)
      {
          case 2:
              drawGameWorld(gr);
              GameMenu.drawGameMenu(gr);
              break;
          case 15:
              drawGameWorld(gr);
              // The message is re-read from dialogTable[0] every frame, so changing
              // currentTextIndex changes the text at once.
              message = dialogTable[0][currentTextIndex];

              drawMessageBox(gr);
              break;
          case 16:
              drawGameWorld(gr);
              GameData.drawTaskBanner(gr);
              break;
          case 17:
              drawGameWorld(gr);
              gr.setClip(0, 0, 240, 320);
              switch (cursorX2)
              {
                  case 0:
                  {
                      // Subtraction binds tighter than >>, so this centres the box vertically; a
                      // 100-pixel image gives top 110.
                      int top = 320 - ResourceLoader.uiImages[33].getHeight() >> 1;
                      gr.drawImage(ResourceLoader.uiImages[33], 120, top, 17);
                      gr.setColor(41915);
                      gr.drawString("是否休息  ？", 120, top + 10, 17);
                      gr.setColor(41915);
                      gr.drawString("是", 120, top + 40, 17);
                      gr.setColor(41915);
                      gr.drawString("否", 120, top + 70, 17);
                      // The cursor is placed 5 pixels below the chosen option's row: row 40 for
                      // choice 0, row 70 for choice 1.
                      gr.drawImage(ResourceLoader.uiImages[4], 100, top + 45 + restChoice * 30, 17);
                      break;
                  }
                  case 1:
                      gr.setColor(0);
                      gr.fillRect(0, 0, 240, 320);
                      gr.setColor(16777215);
                      gr.drawString("休息中...", 120, 320 - font.getHeight() >> 1, 17);
                      break;
                  case 2:
                      drawMessageBox(gr);
                      break;
                  default:
                      break;
              }
              break;
          case 18:
              drawGameWorld(gr);
              gr.setClip(0, 0, 240, 320);
              switch (cursorY2)
              {
                  case 0:
                  {
                      int top = 320 - ResourceLoader.uiImages[33].getHeight() >> 1;
                      gr.drawImage(ResourceLoader.uiImages[33], 120, top, 17);
                      gr.setColor(16711935);
                      gr.drawString("客官喝酒不  ？", 120, top + 10, 17);
                      gr.setColor(41915);
                      gr.drawString("给我来一坛子", 70, top + 45, 20);
                      gr.setColor(41915);
                      gr.drawString("出家人不喝酒", 70, top + 75, 20);
                      // As with the rest dialog, cameraBaseX 0 or 1 puts the cursor beside the
                      // first or second option.
                      gr.drawImage(ResourceLoader.uiImages[4], 55, top + 50 + cameraBaseX * 30, 20);
                      break;
                  }
                  case 1:
                      drawMessageBox(gr);
                      break;
                  default:
                      break;
              }
              break;
          case 3:
              drawGameWorld(gr);
              GameMenu.drawShop(gr);
              break;
          case 4:
              drawCreditsScreen(gr);
              break;
          case 1:
              drawGameWorld(gr);
              break;
          case 5:
              gr.setClip(0, 0, 240, 320);
              gr.setColor(0);
              gr.fillRect(0, 0, 240, 320);
              gr.drawImage(ResourceLoader.failImage, 113, 120, 17);
              break;
          case 0:
              drawGameWorld(gr);
              break;
          case 7:
              drawGameWorld(gr);
              Cutscene.draw(gr);
              break;
          case 9:
              drawGameWorld(gr);
              break;
          case 10:
          case 12:
          case 13:
              drawGameWorld(gr);
              break;
          case 6:
          case 11:
              drawGameWorld(gr);
              if (introPlayed)
              {
                  gr.setClip(0, 0, 240, 320);

                  gr.drawImage(ResourceLoader.transImages[1], 0, 320 - ResourceLoader.transImages[1].getHeight(), 20);

                  gr.drawImage(ResourceLoader.transImages[0], 0, 320 - ResourceLoader.transImages[1].getHeight() - 20, 20);

                  drawWrappedText(gr, textTable[3][charClass], 56, 243, 11, 17);

                  String remaining = currentLine;
                  linesPerPage = 2;
                  // Split the text once into lines that fit the box width
                  if (cooldown == 0)
                  {
                      int wrapWidth = 230;
                      int startIndex = 1;
                      while (!remaining.equals(""))
                      {
                          int splitPos;
                          // A newline is used as the break only when it is not the first character
                          // and the text before it is narrower than the 230-pixel box; otherwise
                          // the break falls back to width measuring.
                          if ((splitPos = remaining.indexOf("\n")) > 0) {
                              if (measureText(remaining.substring(0, splitPos - 1)) >= wrapWidth)
                                  splitPos = -1;
                          }
                          if (splitPos == -1)
                          {
                              if (startIndex > remaining.length())
                              {
                                  splitPos = remaining.length();
                              }
                              else
                              {
                                  splitPos = startIndex;
                                  int direction = 1;
                                  // The walk shrinks the prefix when the starting guess is already
                                  // too wide, and grows it otherwise.
                                  if (measureText(remaining.substring(0, splitPos)) > wrapWidth)
                                      direction = -1;
                                  if (splitPos < remaining.length())
                                  {
                                      // The walk stops at the longest prefix that still fits,
                                      // where one more character would overflow, or at the end of
                                      // the text.
                                      while ((measureText(remaining.substring(0, splitPos)) > wrapWidth) || (measureText(remaining.substring(0, splitPos + 1)) <= wrapWidth)) {
                                          splitPos += direction;
                                          if (splitPos == remaining.length()) {
                                              break;
                                          }
                                      }
                                  }
                              }
                          }
                          startIndex = splitPos;

                          cooldown += 1;
                          imagePaths[(cooldown - 1)] = remaining.substring(0, splitPos);
                          boolean tagOpen = false;
                          boolean bracketOpen = false;
                          boolean parenOpen = false;
                          // This tracks whether a '<', '[' or '(' after the first character is
                          // still unclosed at the end of this line. A marker at index 0 does not
                          // count.
                          for (int i = 0; i < imagePaths[(cooldown - 1)].length(); i++)
                          {
                              if ((imagePaths[(cooldown - 1)].charAt(i) == '<') && (i != 0))
                                  tagOpen = true;
                              if ((imagePaths[(cooldown - 1)].charAt(i) == '>') && (tagOpen))
                                  tagOpen = false;
                              if ((imagePaths[(cooldown - 1)].charAt(i) == '[') && (i != 0))
                                  bracketOpen = true;
                              if ((imagePaths[(cooldown - 1)].charAt(i) == ']') && (bracketOpen))
                                  bracketOpen = false;
                              if ((imagePaths[(cooldown - 1)].charAt(i) == '(') && (i != 0))
                                  parenOpen = true;
                              if ((imagePaths[(cooldown - 1)].charAt(i) == ')') && (parenOpen))
                                  parenOpen = false;
                          }
                          if (splitPos == remaining.length())
                          {
                              remaining = "";
                          }
                          else
                          {
                              remaining = remaining.substring(splitPos);
                              startIndex = 1;
                              // An unclosed marker is reopened at the start of the next line so
                              // the marked span carries over the break.
                              if (tagOpen)
                                  remaining = "<" + remaining;
                              if (bracketOpen)
                                  remaining = "[" + remaining;
                              if (parenOpen)
                                  remaining = "(" + remaining;
                              // A newline left at the break point is dropped so the next line does
                              // not start with it. remaining is never empty here because splitPos
                              // was shorter than it.
                              if (remaining.substring(0, 1).equals("\n"))
                                  remaining = remaining.substring(1);
                          }
                      }
                  }
                  // Typewriter effect: one more character is revealed per frame. When a line is
                  // complete, the next line on the same page starts. When the page's last line is
                  // complete, the cutscene is marked done.
                  if (charCount >= imagePaths[lineIndex].length())
                  {
                      // A page holds linesPerPage lines. With 2 per page, page 0 is lines 0 and 1,
                      // and finishing line 1 ends the page.
                      if (lineIndex < linesPerPage - 1 + pageIndex * linesPerPage)
                      {
                          lineIndex += 1;
                          charCount = 0;
                      } else {
                          cutsceneDone = true;
                      }
                      // Past the last stored line, the index is clamped to that line, which is
                      // shown in full.
                      if (lineIndex >= cooldown)
                      {
                          lineIndex = cooldown - 1;
                          charCount = imagePaths[lineIndex].length();
                          cutsceneDone = true;
                      }
                  } else {
                      charCount += 1;
                  }
                  String shown = imagePaths[lineIndex].substring(0, charCount);
                  int lineInPage = lineIndex % linesPerPage;
                  // Earlier lines of the current page are drawn in full. Every line is drawn black
                  // 1 pixel down-right first, then yellow on top, as a shadow.
                  for (int prev = 0; prev < lineInPage; prev++)
                  {
                      drawColoredText(gr, imagePaths[(prev + pageIndex * linesPerPage)], 10 + 1, 270 + prev * font.getHeight() + 1, 0);
                      drawColoredText(gr, imagePaths[(prev + pageIndex * linesPerPage)], 10, 270 + prev * font.getHeight(), 16773120);
                  }
                  drawColoredText(gr, shown, 10 + 1, 270 + lineInPage * font.getHeight() + 1, 0);

                  drawColoredText(gr, shown, 10, 270 + lineInPage * font.getHeight(), 16773120);
              }

              break;
          case 19:
              drawGameWorld(gr);
              drawMessageBox(gr);
              break;
      }

      drawTransition(gr);
  }

  private static void drawMessageBox(Graphics gr){
        int[] param = new int[4];
        param[0] = 0;
        param[1] = 0;

        // The box is built from the top 15 and bottom 15 rows of the image, joined at y 160 and
        // centred horizontally.
        param[2] = ResourceLoader.transImages[1].getWidth();
        param[3] = 15;

        ResourceLoader.drawImageClipped(gr, param[0], param[1], param[2], param[3], 240 - param[2] >> 1, 160 - param[3], ResourceLoader.transImages[1]);

        ResourceLoader.drawImageClipped(gr, param[0], ResourceLoader.transImages[1].getHeight() - param[3], param[2], param[3], 240 - param[2] >> 1, 160, ResourceLoader.transImages[1]);

        gr.setClip(0, 0, 240, 320);
        gr.setColor(16773120);
        gr.drawString(message, 120, 320 - font.getHeight() + 4 >> 1, 17);
    }

  private static void drawCreditsScreen(Graphics gr) {
    gr.setClip(0, 0, 240, 320);
    gr.setColor(0);
    gr.fillRect(0, 0, 240, 320);
    gr.drawImage(ResourceLoader.winImage, 0, 0, 20);

    // The credits are only visible between y 60 and 260. Line i sits at 320 - textScroll + i ×
    // font height, so raising textScroll scrolls the lines up.
    gr.setClip(0, 60, 240, 200);
    for (int i = 0; i < creditLines.length; i++)
      drawShadowText(gr, creditLines[i], 30, 320 - textScroll + i * font.getHeight(), 16777215, 20);
  }

  private static int[] createAlphaBuffer() {
    // 76800 = 240 × 320, one int per screen pixel. Each holds alphaValue in the alpha byte with
    // black RGB.
    int[] result = new int[76800];
    for (int i = 0; i < 76800; i++) {
      result[i] = (alphaValue << 24);
    }
    return result;
  }

  static int mode;

  private static int loadFailed;

  static int currentScreen;

  static int selectedSlot;

  static int cursorX2;

  static int cursorY2;

  static int cursorX3;

  static int cursorRow;

  private static int cursorX;

  private static int lastPage;

  private static int cursorY;

  private static int backupY;

  private static String[] labels;

  static String message;

  private SplashScreen config = new SplashScreen();

  static Actor[] actors;

  static ResourceLoader assets;

  static Fighter[] enemies;

  static Actor player;

  static Npc[][] units;

  static Block[] effects;

  static EffectSprite[] buttonPanels;

  static int gameMode;

  static int levelNumber;

  private static int dialogWidth;

  private static int keyPressCount;

  private static long frameStartMillis;

  private static long frameEndMillis;

  static int animFrame;

  static byte phase;

  static int[] itemIds;

  private static int[] cardIds;

  static boolean exitPending;

  private static int charClass;

  private static int alphaLevel;

  static boolean debugMode;

  static int[] counters;

  private static String[] dialogTexts;

  static String[] creditLines;

  static int textScroll;

  private int selIndex;

  private static int cameraBaseX;

  private static int moneyCap;

  static int restChoice;

  private static boolean exitRequested;

  private static int alphaValue;

  static int enemyCount;

  static int[] anchorCoords;

  static String[][] textTable;

  public static String[][] dialogTable;

  private static int currentTextIndex;

  private static String currentLine;

  private static int linesPerPage;

  private static int pageIndex;

  private static int lineIndex;

  private static int charCount;

  private static boolean cutsceneDone;

  private static int cooldown;

  private static String[] imagePaths;

  private static boolean introPlayed;
}
