/*
 * Static integer, trigonometric, random, array-fill and ARGB pixel-scaling helpers with no
 * instance state. sin reads a table that the static initializer fills once at class load, and
 * scale uses blendArgb to mix neighbouring source pixels with 8-bit fixed-point weights.
 */
package unnamed;

import java.util.Random;

public final class MathUtil{
	/**
	 * Must stay a power of two, because sin wraps its index with a mask of TABLE_SIZE - 1 rather
	 * than a modulo.
	 */
	private static int TABLE_SIZE = 4096;
	private static final float tableScale = 651.8986F;
	private static float[] sinTable = new float[TABLE_SIZE];
	private static float[] cosTable = new float[TABLE_SIZE];
	
	/**
	 * Seeded from the clock at class load, so randomInt gives different sequences on different
	 * runs.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	
	public static int abs(int value){
		return (value > 0) ? value : -value;
	}
	
	public static int signum(int value){
		return (value == 0) ? 0 : (value > 0) ? 1 : -1;
	}
	
	public static float sin(float angle){
		// Table lookup; the large offset keeps negative angles mapping to a valid index
		int index = (int)(angle * tableScale) + TABLE_SIZE * 512;
		return sinTable[index & (TABLE_SIZE - 1)];
	}
	
	public static int clamp(int value, int min, int max){
		return value < min ? min : value > max ? max : value;
	}
	
	// Checks against [0, max]; min is not used
	public static boolean isInRange(int value, int min, int max){
		if(value < 0 || value > max){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the exponent of the nearest power of two, with ties going to the lower one. For 5
	 * the loop stops at 8 with acc 3; 5 is 1 from 4 and 3 from 8, so 2 is returned. For 0 the
	 * result is -1.
	 */
	public static int log2(int value){
		int acc = 0;
		int current = 1;
		while(current < value){
			current <<= 1;
			acc++;
		}
		int plast = Math.abs((current >> 1) - value);
		int pcurrent = Math.abs(current - value);
		return (pcurrent < plast) ? acc : acc - 1;
	}
	
	public static int nextPowerOfTwo(int value){
		// Decrementing first keeps exact powers as they are, so 8 stays 8. The shifts copy the
		// highest set bit into every lower bit, so 5 becomes 4, then 7, then 8.
		value--;
		
		value |= value >> 1;
		value |= value >> 2;
		value |= value >> 4;
		value |= value >> 8;
		value |= value >> 16;
		
		value++;
		return value;
	}
	
	// Range [0, max]; min is not used
	public static int randomInt(int min, int max){
		// Random.nextInt throws unless max + 1 is positive.
		int range = max + 1;
		return random.nextInt(range);
	}
	
	public static final void fill(Object[] array, int offset, int length, Object value){
		if (length == 0)
            return;

        // Each copy duplicates the prefix that is already filled, so the source range is always
        // set. For length 5 this copies 1, then 2, then the remaining 1.
        length--;
        int dest = offset + 1;
        array[offset] = value;
        for (int n = 1; n < length; n <<= 1){
        	System.arraycopy(array, offset, array, dest, n);
            length -= n;
            dest += n;
        }
        if (length != 0){
        	System.arraycopy(array, offset, array, dest, length);
        }
    }
	
	public static final void fill(int[] array, int offset, int length, int value){
		if (length == 0)
            return;

        length--;
        int dest = offset + 1;
        array[offset] = value;
        for (int n = 1; n < length; n <<= 1){
        	System.arraycopy(array, offset, array, dest, n);
            length -= n;
            dest += n;
        }
        if (length != 0){
        	System.arraycopy(array, offset, array, dest, length);
        }
    }
	
	// Linear interpolation of each ARGB channel; weight is in 1/256 steps
	private static final int blendArgb(int color1, int color2, int weight){
        if (weight == 0x00)
            return color1;

        int a1 = (color1 >>> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;
        int a2 = (color2 >>> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;
        // Each channel moves toward color2 by weight/256 of the difference. With weight 128, alpha
        // values 0x10 and 0x90 give 0x50.
        return (a1 + ((weight * (a2 - a1)) >> 8)) << 24
             | (r1 + ((weight * (r2 - r1)) >> 8)) << 16
             | (g1 + ((weight * (g2 - g1)) >> 8)) << 8
             | (b1 + ((weight * (b2 - b1)) >> 8));
    }
	
	// Scales src into dest with bilinear blending; border pixels are not blended
	public static final void scale(int[] dest, int destOffset, int destW, int destH, int[] src, int srcOffset, int srcW, int srcH, boolean nearest){
		if(destW == srcW && destH == srcH){
			System.arraycopy(src, srcOffset, dest, destOffset, destW * destH);
			return;
		}
		
	    // Source pixels per destination pixel, in 8.8 fixed point. With srcW 100 and destW 200,
	    // xstep is 128, so ss advances every second pixel.
	    int xstep  = (srcW << 8) / destW;
	    int ystep  = (srcH << 8) / destH;
	    int d = destOffset;
		int s = srcOffset;
	    int sl = srcW * srcH;
	    int yf = 0;
	    
	    for(int y = 0; y < destH; y++){
	        int ss = s;
	        int dd = d;
	        int xf = 0;
	        for(int x = 0; x < destW; x++){
	            int c = src[ss];
	            boolean xz = (x == 0 || x == destW - 1);
	            boolean yz = (y == 0 || y == destH - 1);
	            // Blends the right, lower and diagonal neighbours into c in that order. The
	            // diagonal is weighted by xf*yf/256.
	            if(!xz && ss + 1 < sl){
	                c = blendArgb(c, src[ss + 1], xf);
	            }
	            if(!yz && ss + srcW < sl){
	                c = blendArgb(c, src[ss + srcW], yf);
	            }
	            if(!xz && !yz && ss + srcW + 1 < sl){
	                c = blendArgb(c, src[ss + srcW + 1], (xf * yf) >> 8);
	            }
	            dest[dd++] = c;
	            xf += xstep;
	            // Keeps xf below 256, as blendArgb's weight expects.
	            while(xf >= 0x100){ ss++; xf -= 0x100; }
	        }
	        yf += ystep;
	        while(yf >= 0x100){ s += srcW; yf -= 0x100; }
	        d += destW;
	    }
	}
	
	static{
        // Index i holds values for angle i / tableScale, the inverse of the scaling that sin
        // applies.
        float step = 1 / tableScale;
        for(int i = 0; i < TABLE_SIZE; i++){
            float angle = i * step;
            sinTable[i] = (float)Math.sin(angle);
            cosTable[i] = (float)Math.cos(angle);
        }
	}
}
