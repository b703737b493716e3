package unnamed;

import java.io.InputStream;

public final class Animation
{
	public TileLayer[] layers;

	private Animation() {}

	// A negative index counts from the end: -2 is the second-to-last layer.
	public final TileLayer getLayer(int layer) {
		return layers[layer < 0 ? layers.length + layer : layer];
	}

	public static Animation load(InputStream input)
	{
		try {
			Animation animation = new Animation();
			int count;
			// Layout: a packed layer count, then each layer's data in sequence. The stream is
			// closed here, so callers must not reuse it afterwards.
			animation.layers = new TileLayer[count = ResourceLoader.readPackedInt(input)];
			for (int layer = 0; layer < count; layer++) {
				animation.layers[layer] = new TileLayer();
				animation.layers[layer].readFrom(input);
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
