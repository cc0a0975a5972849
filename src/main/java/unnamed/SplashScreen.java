/*
 * Runs the startup screens. A logo shows on black while introPlaying counts 20 updates and then
 * until start() is called. After that a frame-table animation plays over a background, and at its
 * end the game switches to screen 10. updateFrame advances the phases and sleeps for each frame's
 * delay, and render draws whichever phase the shared static flags select. Images are loaded by the
 * constructor and dropped when the animation ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
    /**
     * Set by start(). When the animation ends it selects volume 68, and 0 otherwise.
     */
    private static boolean stopped = false;
  private static boolean animating = false;
  private static boolean introPlaying = true;
  private static boolean logoPhase = true;
  private static Image logoImage;
  /**
   * The animation can end only once start() has set this.
   */
  private static boolean readyToStart = false;
  private static int stepCounter = 0;


  private static long lastFrameTime = 0L;
  /**
   * Minimum milliseconds between animation frames, and the delay most table rows carry.
   */
  private static int frameDelayMs = 40
           ;
  private static int introTicks;
  private static Image logoPart1 = null;
  private static Image logoPart2 = null;
  private static Image background = null;
  private static Image[] logoFrames;
  private static int animFrame = 0;
  /**
   * x centres of the three logo columns.
   */
  private static int[] laneX = {67, 120, 172};
  /**
   * y offsets added to 156 when a column draws a logoFrames image.
   */
  private static int[] laneOffsets = {16, 14, 5, 1, -3, -2, 2};

  static
  {
    int[] baseOffsets = {16, 12, 2, -8, -12};
  }

  /**
   * Values a type-5 column uses to pick its piece: [0] logoPart1, [1] logoFrames[5], [2]
   * logoPart2, and [3] draws nothing.
   */
  private static int[] sliceOffsets =
  {
    18, 15, -2, 0};
  /**
   * One row per frame. For column i, index 2i holds the image and 2i+1 the y value, and index 6
   * holds the delay in ms. Image -1 hides the column, 3 and 4 draw at the left and right lanes,
   * and 5 picks a piece by its y value.
   */
  private static int[][] animationFrames = {
  {
     2, laneOffsets[6], 0, laneOffsets[6], 1, laneOffsets[6], frameDelayMs}, {

     2, laneOffsets[2], 0, laneOffsets[2], 1, laneOffsets[2], 800
    }, {
     2, laneOffsets[1], 0, laneOffsets[1], 1, laneOffsets[1], frameDelayMs}, {

     2, laneOffsets[0], 0, laneOffsets[0], 1, laneOffsets[0], frameDelayMs, 2
    }, {
     -1, sliceOffsets[0], -1, sliceOffsets[0], -1, sliceOffsets[0], frameDelayMs}, {

     -1, sliceOffsets[0], 5, sliceOffsets[0], -1, sliceOffsets[0], frameDelayMs}, {

     -1, sliceOffsets[0], 5, sliceOffsets[1], -1, sliceOffsets[0], frameDelayMs}, {

     -1, sliceOffsets[0], 5, sliceOffsets[2], -1, sliceOffsets[0], frameDelayMs}, {

     -1, sliceOffsets[0], 5, sliceOffsets[3], -1, sliceOffsets[0], frameDelayMs}, {

     -1, sliceOffsets[0], 5, sliceOffsets[0], -1, sliceOffsets[0], frameDelayMs}, {

     -1, sliceOffsets[0], 5, sliceOffsets[1], 5, sliceOffsets[0], frameDelayMs, 1}, {

     -1, sliceOffsets[0], 5, sliceOffsets[2], 5, sliceOffsets[1], frameDelayMs}, {

     5, sliceOffsets[0], 5, sliceOffsets[3], 5, sliceOffsets[2], frameDelayMs}, {

     5, sliceOffsets[1], 5, sliceOffsets[0], 5, sliceOffsets[3], frameDelayMs}, {

     5, sliceOffsets[2], 5, sliceOffsets[1], 5, sliceOffsets[0], frameDelayMs}, {

     5, sliceOffsets[3], 5, sliceOffsets[2], 5, sliceOffsets[1], frameDelayMs}, {

     5, sliceOffsets[0], 5, sliceOffsets[3], 5, sliceOffsets[2], frameDelayMs}, {

     5, sliceOffsets[1], 5, sliceOffsets[0], 5, sliceOffsets[3], frameDelayMs}, {

     5, sliceOffsets[2], 2, laneOffsets[0], 5, sliceOffsets[0], frameDelayMs}, {

     5, sliceOffsets[3], 2, laneOffsets[1], 5, sliceOffsets[1], frameDelayMs}, {

     5, sliceOffsets[0], 2, laneOffsets[2], 5, sliceOffsets[2], frameDelayMs}, {

     5, sliceOffsets[1], 2, laneOffsets[3], 5, sliceOffsets[3], frameDelayMs}, {

     5, sliceOffsets[2], 2, laneOffsets[4], 5, sliceOffsets[0], frameDelayMs}, {

     5, sliceOffsets[3], 2, laneOffsets[5], 5, sliceOffsets[1], frameDelayMs}, {

     3, laneOffsets[0], 2, laneOffsets[6], 5, sliceOffsets[2], frameDelayMs}, {

     3, laneOffsets[1], 2, laneOffsets[6], 5, sliceOffsets[3], frameDelayMs}, {

     3, laneOffsets[2], 2, laneOffsets[6], 5, sliceOffsets[0], frameDelayMs}, {

     3, laneOffsets[3], 2, laneOffsets[6], 5, sliceOffsets[1], frameDelayMs}, {

     3, laneOffsets[4], 2, laneOffsets[6], 5, sliceOffsets[2], frameDelayMs}, {

     3, laneOffsets[5], 2, laneOffsets[6], 5, sliceOffsets[3], frameDelayMs}, {

     4, laneOffsets[0], 2, laneOffsets[6], 3, laneOffsets[6], frameDelayMs}, {

     4, laneOffsets[1], 2, laneOffsets[6], 3, laneOffsets[6], frameDelayMs}, {

     4, laneOffsets[2], 2, laneOffsets[6], 3, laneOffsets[6], frameDelayMs}, {

     4, laneOffsets[6], 2, laneOffsets[6], 3, laneOffsets[6], 1000
    }
  };

  public SplashScreen()
  {
    loadImages();
  }

  /**
   * Ignored while the intro plays. The first later call leaves the logo phase and starts the
   * animation at frame 0, and further calls do nothing.
   */
  public static void start()
  {
    if (introPlaying)
    {
      return;
    }
    if (logoPhase)
    {
      readyToStart = true;
      stopped = true;
      animating = true;
      logoPhase = false;
      animFrame = 0;
      stepCounter = 0;
    }
  }

  /**
   * Anchor 3 is HCENTER|VCENTER, so both the intro and the logo phase show logoImage centred on a
   * black 240 by 320 screen.
   */
  public static void render(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    if (introPlaying)
    {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(logoImage, 120, 160, 3);
      return;
    }

    if (logoPhase)
    {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(logoImage, 120, 160, 3);
      return;
    }

    if (animating)
    {
      g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      g.drawImage(background, 0, 0, 0);
      // Example: in row 0, column 0 has image 2 and y laneOffsets[6] = 2, so it is drawn at x 67,
      // y 158.
      for (int i = 0; i < 3; i++)
      {
        if (animationFrames[animFrame][(i << 1)] != -1)
        {
          int px = laneX[i];
          if (animationFrames[animFrame][(i << 1)] == 3)
          {
            px = laneX[0];
          }
          else if (animationFrames[animFrame][(i << 1)] == 4)
          {
            px = laneX[2];
          }
          if (animationFrames[animFrame][(i << 1)] == 5)
          {
            // Type-5 pieces use anchor 17, top edge with horizontal centre, and columns 1 and 2
            // shift 1 px left.
            int[] dx =
            {
              0, -1, -1
            };
            if (animationFrames[animFrame][(i << 1) + 1] == sliceOffsets[0])
            {
              g.drawImage(logoPart1, px + dx[i], 129, 17);
            }
            else if (animationFrames[animFrame][(i << 1) + 1] == sliceOffsets[1])
            {
              g.drawImage(logoFrames[animationFrames[animFrame][(i << 1)]], px, 156, 3);
            }
            else if (animationFrames[animFrame][(i << 1) + 1] == sliceOffsets[2])
            {
              g.drawImage(logoPart2, px + dx[i], 128, 17);
            }
          }
          else
          {
            g.drawImage(logoFrames[animationFrames[animFrame][(i << 1)]], px, animationFrames[animFrame][(i << 1) + 1] + 100 + 56, 3);
          }
        }
      }

    }
    else
    {
      // Once the animation ends the screen stays black.
      g.setColor(0);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }
  }

  /**
   * Counts 20 intro updates. While animating, it sleeps for the current row's delay, moves to the
   * next row, and tops up the gap since the last frame to frameDelayMs. Exceptions, including
   * interrupted sleeps, are swallowed.
   */
  static void updateFrame()
  {
    try
    {
      if (introPlaying)
      {
        introTicks += 1;
        if (introTicks >= 20)
        {
          introPlaying = false;
        }
      }
      if (!animating)
      {
        return;
      }
      Thread.sleep(animationFrames[animFrame][6]);
      animFrame += 1;
      long elapsed;
      if ((lastFrameTime != 0L) &&
        ((elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelayMs))
      {
        Thread.sleep(frameDelayMs - elapsed);
      }
      lastFrameTime = System.currentTimeMillis();

      // Past the last row it switches to screen 10 and releases the images. readyToStart is always
      // set here because only start() turns animating on.
      if ((animFrame >= animationFrames.length) && (readyToStart))
      {
        animating = false;
        Game.setScreenState(10);
        SoundPlayer.volume = 60;
        // Both paths release the images, and only the final volume differs.
        if (!stopped)
        {
          releaseImages();
          SoundPlayer.volume = 0;
          return;
        }
        releaseImages();
        SoundPlayer.volume = 68;
      }
    }
    catch (Exception e)
    {

    }
  }

  /**
   * Loads everything from resource group 13. The soundAsk image is loaded without being kept. A
   * failure prints a message, and images after the failing one stay unloaded.
   */
  private static void loadImages()
  {
    try
    {
      logoImage = ResourceLoader.loadImage(13, "gameLogo");
      ResourceLoader.loadImage(13, "soundAsk");
      background = ResourceLoader.loadImage(13, "bg");
      logoFrames = new Image[6];
      for (int i = 0; i < 6; i++)
      {
        logoFrames[i] = ResourceLoader.loadImage(13, "logo" + i);
      }
      logoPart1 = ResourceLoader.loadImage(13, "logo51");
      logoPart2 = ResourceLoader.loadImage(13, "logo52");
    }
    catch (Exception e)
    {
      System.out.println("there is a error when init");
    }
  }

  /**
   * Drops every image reference so the collector can reclaim them. render must not reach the
   * animation branch afterwards.
   */
  private static void releaseImages()
  {
    logoImage = null;
    background = null;
    logoFrames = null;
    logoPart1 = null;
    logoPart2 = null;

    System.gc();
  }
}
