package unnamed;

/**
 * Holds one or more frames of an image and advances through them by elapsed time.
 */
public final class AnimatedImage {
	private int flags;
	// Properties

	// The width of the current frame image.
	public int width;
	// The height of the current frame image.
	public int height;
	// The width in pixels of a loaded frame.
	public int frameWidth;
	// The height in pixels of a loaded frame.
	public int frameHeight;
	// The number of animation frames.
	public int frameCount = 1;
	/**
	 * Not read by the methods here.
	 */
	public int frameStep = 1;
	// Whether the image has more than one frame.
	public boolean animated;
	/*
	 * Whether the animation will restart from the beginning at the end of the animation cycle.
	 */
	private boolean looping;
	/* The current bitmap animation frame.
	 */
	public PixelImage frame;
	/* The list of frames.
	 * Single frame sequence is stored in frame property only.
	 * Null for not animated sprites.
	 */
	public PixelImage[] frames;
	public LocalizedText name = LocalizedText.obtain();
	public boolean ready;
	// Power-of-two exponents of the frame size.
	private int xShift, yShift;
	public boolean dirty;
	private boolean keepPixels;

	/* Internal representation.
	 */
	private int frameIndex;
	private float frameTime;

	public AnimatedImage() {
		this.flags = 0;
	}

	public AnimatedImage(String fileName, boolean keepPixels, boolean singleFrame) {
		this.flags = 0;
		this.keepPixels = keepPixels;
		// Load image
		name.set(fileName);
		load(fileName, keepPixels, singleFrame);
		if(PixelImage.isSpecialPlatform) {
			if(!keepPixels) {
				refresh();
			}
		}
	}

	/**
	 * The frame list is kept only when more than one frame is loaded; a single frame lives in
	 * frame alone.
	 */
	private void load(String fileName, boolean shiftWH, boolean singleFrame) {
		// Load multiple frame image?
		PixelImage image;
		// Only .gif and .mng names, in lower or upper case, are read as animations.
		if(!singleFrame && (fileName.indexOf(".gif") != -1 || fileName.indexOf(".GIF") != -1 || fileName.indexOf(".mng") != -1 || fileName.indexOf(".MNG") != -1)) {
			// Load GIF animation
			PixelImage[] frames = PixelImage.loadAll(fileName);
			frameCount = frames.length;
			image = frames[0];
			// Set all frames
			if(frameCount > 1) {
				this.frames = new PixelImage[frameCount];
				for(int idx = 0; idx < frameCount; idx++) {
					this.frames[idx] = frames[idx];
				}
			}
		}
		else {
			// Load single image
			image = PixelImage.load(fileName);
			frameCount = 1;
		}
		// Apply
		frame = image;
		width = frameWidth = image.width;
		height = frameHeight = image.height;
		animated = frameCount > 1;
		looping = frameCount > 1;
		// Resize to power of two dimensions?
		if(shiftWH) {
			// Size is forced to a power of two, relying on log2 for the exponent. For example 100
			// and 64 become 1 << log2(100) and 64.
			xShift = MathUtil.log2(frameWidth);
			yShift = MathUtil.log2(frameHeight);
			int width = 1 << xShift;
			int height = 1 << yShift;
			if(frameWidth != width || frameHeight != height) {
				resize(width, height);
			}
		}
	}

	public final void resize(int w, int h) {
		// Same size?
		if(width == w && height == h) {
			return;
		}
		if(frameCount > 1) {
			// All frames.
			int idx;
			// Each frame is replaced by a resized copy and the old one is released, so earlier
			// references to the old frames must not be used.
			for(idx = 0; idx < frameCount; idx++) {
				PixelImage image = frames[idx];
				frames[idx] = new PixelImage(image, w, h);
				image.release();
			}
			this.frame = frames[0];
		}
		else {
			// Single frame.
			PixelImage image = frame;
			this.frame = new PixelImage(image, w, h);
			image.release();
		}
		this.width = this.frame.width;
		this.height = this.frame.height;
	}

	private void refresh() {
		if(frameCount > 1) {
			for(int idx = 0; idx < frameCount; idx++) {
				frames[idx].makeImage();
			}
		}
		else {
			frame.makeImage();
		}
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final PixelImage getFrame() {
		if(frameCount > 1) {
			return frames[frameIndex];
		}
		return frame;
	}

	/**
	 * Single-frame images and negative steps never change the frame.
	 */
	public final void update(float dt) {
		// Dont process negative times
		if(frameCount == 1 || dt < 0) {
			return;
		}
		// Update the frameTime
		this.frameTime += dt;
		// The frame changes once the accumulated time exceeds the frame's delay.
		float frameDelay = frameCount > 1 && frameIndex < frameCount ? frames[frameIndex].frameDelay : 0;
		if(frameTime > frameDelay) {
			frameTime = 0f;
			int nextIndex = frameIndex + 1;
			if(nextIndex >= frameCount) {
				// Not cycling?
				if(!looping) {
					// A non-looping animation stays on its last frame.
					return;
				}
				// Restart the animation.
				nextIndex = 0;
			}
			if(frameCount > 1) {
				frameIndex = MathUtil.clamp(nextIndex, 0, frameCount - 1);
			}
			else {
				frameIndex = 0;
			}
		}
	}
}
