/*
 * Draws weather over a fixed 240x320 area from static state: a field of 60 snow particles and a
 * lightning flash with random bolts. initParticles must run before drawSnow, which moves, wraps,
 * jitters and draws every particle on each call. startFlash arms the flash for 50 calls of
 * drawLightning, and each of those calls may light the screen and may draw a fresh bolt.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Weather {
	
	private static int particleCount = 60;
	private static int windX = 0;
	private static int windTimer = 0;
	private static int[] particleX = null;
	private static int[] particleY = null;
	private static byte[] particleSpeedY = null;
	private static byte[] particleSpeedX = null;
	private static int[] particleSize = null;
	private static final Random random = new Random();

	private static int width;

	private static int height;

	private static int[] boltPathA;

	private static int[] boltPathB;

	private static int[] boltPathC;
	
	static boolean flashing;

	private static int flashTimer;

	static {
		new Random(System.currentTimeMillis());
	}

	public static void initParticles(int width_) {
		windX = windTimer = 0;
		particleX = new int[60];
		particleY = new int[60];
		particleSpeedY = new byte[60];
		particleSpeedX = new byte[60];
		particleSize = new int[60];
		for (int index = 0; index < 60; index++) {
			// Because nextInt() can be negative, each % 100 term spans -99 to 99. So x starts
			// between -237 and 237, vertical speed between 1 and 11, and horizontal speed between
			// -1 and 7. drawSnow later wraps negative x and clamps the horizontal speed.
			particleX[index] = random.nextInt() % 100 * 240 / 100;
			particleY[index] = random.nextInt() % 100 * 320 / 100;
			particleSpeedY[index] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
			particleSpeedX[index] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
			// The low bit gives a rectangle size of 0 or 1.
			particleSize[index] = random.nextInt() & 1;
		}

	}

	public static void drawSnow(Graphics graphics, int mode) {
		
		int randomDigits=0;

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		
		if (windTimer > 1)
			windTimer--;
		else {
			// A new gust lasts 121 to 279 calls and shifts particles by -9 to 9 pixels, both
			// horizontally and in the drawn y.
			windTimer = 200 + random.nextInt() % 100 * 80 / 100;
			windX = (random.nextInt() % 100 * 10) / 100;
		}
		for (int p = 0; p < particleCount; p++) {
			if (p % 9 == 0) {
				// Masking the sign bit keeps every digit between 0 and 9, and one value serves
				// nine particles.
				randomDigits = random.nextInt() & 0x7fffffff;
			}

			particleY[p] += particleSpeedY[p];

			if (particleY[p] > 320)
				particleY[p] = 0;

			particleX[p] += particleSpeedX[p] + windX;

			if (particleX[p] > 240)
				particleX[p] = 0;
			if (particleX[p] < 0)
				particleX[p] += 240;

			// each particle consumes one decimal digit of the shared random value
			int digit = randomDigits % 10;
			randomDigits /= 10;

			// A 9 speeds a particle up and a 0 or 1 slows it. The clamps below then keep the speed
			// between 0 and 5, and a speed over 5 is set back to 4.
			if (digit > 8)
				particleSpeedX[p]++;

			if (digit < 2)
				particleSpeedX[p]--;

			if (particleSpeedX[p] < 0)
				particleSpeedX[p] = 0;

			if (particleSpeedX[p] > 5)
				particleSpeedX[p] = 4;

			graphics.drawRect(particleX[p], particleY[p] + windX,
					particleSize[p], particleSize[p]);

		}
	}
	
	/**
	 * Calling this again while a flash runs restarts the 50-call count.
	 */
	static void startFlash() {
		flashing = true;
		flashTimer = 50;
	}
	
	static void drawLightning(Graphics g) {
		
         if (flashing){
        	g.setClip(0, 0, width, height);
        	 int roll;
        	
        	 // About 12 percent of calls flood the area with pale blue-white, with red and green
        	 // both between 192 and 255.
        	 if ((roll = Math.abs(random.nextInt() % 100))<12){
        		int light =(Math.abs(random.nextInt()%64)+192);
        		g.setColor(light,light,255);
        		g.fillRect(0,0,width,height);
        	 }

        	roll = Math.abs(random.nextInt()%100);
        	// Only about half the calls build and draw a bolt.
        	if (roll<50){
                width = 240;
                height = 320;
            	boltPathA = new int[320];
            	boltPathB = new int[height];
            	boltPathC = new int[height];
            	boltPathA[0] = Math.abs(random.nextInt()%width);
                boltPathB[0] = boltPathA[0];
                boltPathC[0] = boltPathA[0];
        		     
            	    // Two branches fork from bolt A at random rows from 2 to height-1 and last 1
            	    // to 160 rows. Rows outside a branch stay -1.
            	    int branchStartB = Math.abs(random.nextInt()%(height-2))+2;
            	    int branchStartC = Math.abs(random.nextInt()%(height-2))+2;
            	    int branchEndB = branchStartB+ (Math.abs(random.nextInt()%height)>>1)+1;
            	    int branchEndC = branchStartC+ (Math.abs(random.nextInt()%height)>>1)+1;

            	// Each row of bolt A steps one pixel: +1 when the digit is 6 to 9, otherwise -1,
            	// so the bolt tends to drift left.
            	for (int i =1;i<height;i++){
            		boltPathA[i] = boltPathA[i-1]+((Math.abs(random.nextInt()%10)>5)?1:-1);
                    boltPathB[i] = -1;
                    boltPathC[i] = -1;
            	}
                
                boltPathB[branchStartB] = boltPathA[branchStartB];
            	// After a step to the left a branch moves -1 or 0, and otherwise 0 or +1. Its
            	// first step compares against the -1 still held in row branchStart-1, and a start
            	// of at least 2 keeps i-2 inside the array.
            	for (int i =branchStartB+1;i<height;i++){
            		if (boltPathB[i-2]>boltPathB[i-1]){
                    boltPathB[i] = boltPathB[i-1]+((Math.abs(random.nextInt()%10)>5)?-1:0);	
            		} else {
            		boltPathB[i] = boltPathB[i-1]+((Math.abs(random.nextInt()%10)>5)?0:1);	
            		}
            	}

            	
                boltPathC[branchStartC] = boltPathA[branchStartC];
            	 for (int i =branchStartC+1;i<height;i++){
            		if (boltPathC[i-2]>boltPathC[i-1]){
                boltPathC[i] = boltPathC[i-1]+((Math.abs(random.nextInt()%10)>5)?-1:0);            			
            		} else {
        		boltPathC[i] = boltPathC[i-1]+((Math.abs(random.nextInt()%10)>5)?0:1);	
            		}
            	}
            	 
            	 for (int i =branchEndB;i<height;i++){
                 boltPathB[i] = -1;
            	 }
            	 for (int i =branchEndC;i<height;i++){
            		 boltPathC[i] = -1;
                	 }


                 // Rows whose x lies within 2 pixels of either edge, including every -1 marker,
                 // are skipped. The others are drawn three pixels wide, as a white core between
                 // light cyan sides.
                 for (int i =1;i<height;i++){
                	 
                	 if ((boltPathA[i] >=2) && (boltPathA[i]<width-2)){
                		 
                	
                    g.setColor(0x90f0ff); 
                    g.drawLine(boltPathA[i]-1,i,boltPathA[i]-1,i);  
                    g.drawLine(boltPathA[i]+1,i,boltPathA[i]+1,i);
                     g.setColor(0xFFFFFFFF); 
                     g.drawLine(boltPathA[i],i,boltPathA[i],i);   
                	 }
                	 
                	 if ((boltPathB[i] >=2) && (boltPathB[i]<width-2)){
                		 
                		 
                    g.setColor(0x90f0ff); 
                    g.drawLine(boltPathB[i]-1,i,boltPathB[i]-1,i);  
                    g.drawLine(boltPathB[i]+1,i,boltPathB[i]+1,i);
                        g.setColor(0xFFFFFFFF); 
                        g.drawLine(boltPathB[i],i,boltPathB[i],i); 
                	 }
                	 
                	 if ((boltPathC[i] >=2) && (boltPathC[i]<width-2)){
                		 
                		 
                       
                        g.setColor(0x90f0ff); 
                        g.drawLine(boltPathC[i]-1,i,boltPathC[i]-1,i);  
                        g.drawLine(boltPathC[i]+1,i,boltPathC[i]+1,i);
                         g.setColor(0xFFFFFFFF); 
                         g.drawLine(boltPathC[i],i,boltPathC[i],i);   
                	 }

                	 }

        	}
        	
        	if (--flashTimer<=0){
        		flashTimer=0;
        		flashing = false;
        	}
		
         }

	}
	

	
	

	


}
