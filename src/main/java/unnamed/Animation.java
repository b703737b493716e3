package unnamed;

import java.io.InputStream;

public final class Animation
{
	public TileLayer[] frames;

	private Animation() {}

	// A negative index counts from the end: -2 is the second-to-last frame.
	public final TileLayer getFrame(int frame) {
		return frames[frame < 0 ? frames.length + frame : frame];
	}

	public static Animation load(InputStream input)
	{
		try {
			Animation animation = new Animation();
			int count;
			// Layout: a packed frame count, then each frame's data in sequence. The stream is
			// closed here, so callers must not reuse it afterwards.
			animation.frames = new TileLayer[count = ResourceLoader.readPackedInt(input)];
			for (int frame = 0; frame < count; frame++) {
				animation.frames[frame] = new TileLayer();
				animation.frames[frame].readFrom(input);
			}
			input.close();
			return animation;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	// Rethrows the original throwable unchanged, checked or not.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
