package unnamed;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

public class ModelBitmapRequestBuilder<ModelType> extends BitmapRequestBuilder<ModelType, Bitmap> {
  private final GlideUtils glide;
  private final ModelLoader<ModelType, InputStream> streamLoader;
  private final ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader;
  private final RequestFactory.Loader loadProvider;

  /**
   * Static because it runs inside the super(...) call, before this object's fields are set.
   * Returns null when both loaders are null, and the superclass then receives a null provider.
   */
  private static <A, R> FixedLoadProvider<A, ImageData, Bitmap, R> buildProvider(
      GlideUtils glide,
      ModelLoader<A, InputStream> streamLoader,
      ModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader,
      Class<R> transcodeClass,
      ResourceTranscoder<Bitmap, R> transcoder) {
    if (streamLoader == null && fileDescriptorLoader == null) {
      return null;
    } else {
      // A null transcoder falls back to glide's default for Bitmap to R. The constructor always
      // passes null.
      ResourceTranscoder<Bitmap, R> realizedTranscoder = transcoder == null ?
          glide.buildTranscoder(Bitmap.class, transcodeClass) : transcoder;
      ResourceEncoder encoder = glide.buildEncoder(ImageData.class,
          Bitmap.class);
      DataLoadProvider dataLoadProvider = new DataLoadProvider<A, ImageData>(streamLoader, fileDescriptorLoader);
      return new FixedLoadProvider<A, ImageData, Bitmap, R>(dataLoadProvider, realizedTranscoder,
          encoder);
    }
  }

  ModelBitmapRequestBuilder(BaseRequestBuilder<ModelType, ?, ?, ?> other,
                            ModelLoader<ModelType, InputStream> streamLoader,//stream loader
                            ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader, //fd loader
                            RequestFactory.Loader builderFactory) {    // creating factory

    // The target type is fixed to Bitmap. glideUtils comes from the builder passed in, not from
    // this object.
    super(buildProvider(
        other.glideUtils,
        streamLoader,
            fileDescriptorLoader, Bitmap.class, null),
        Bitmap.class,
        other);

    this.streamLoader = streamLoader;
    this.fileDescriptorLoader = fileDescriptorLoader;
    this.glide = other.glideUtils;
    this.loadProvider = builderFactory;
  }

}
