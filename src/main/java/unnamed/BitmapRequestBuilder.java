package unnamed;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Bitmap-typed request builder. Each BaseRequestBuilder set* override forwards to a typed method
 * that returns this, so chained calls keep this subtype.
 */
public class BitmapRequestBuilder<ModelType, TranscodeType>
        extends BaseRequestBuilder<ModelType, ImageData, Bitmap, TranscodeType> {
    private final BitmapPool bitmapPool;
    private com.bumptech.glide.load.resource.bitmap.f defaultOptions = com.bumptech.glide.load.resource.bitmap.f.a;
    private ArrayPool arrayPool ;
    private Decoder<InputStream, Bitmap> streamDecoder;
    private Decoder<ParcelFileDescriptor, Bitmap> fileDescriptorDecoder;

    /**
     * The typed methods below must call super.setX, not setX. Otherwise these overrides and the
     * typed methods would call each other without end.
     */
    @Override
    public BaseRequestBuilder setPlaceholder(int i) {
        return placeholder(i);
    }

    @Override
    public BaseRequestBuilder setOverride(int i, int i2) {
        return override(i, i2);
    }

    @Override
    public BaseRequestBuilder setDataLoader(DataLoader dataLoader) {
        return withDataLoader(dataLoader);
    }

    @Override
    public BaseRequestBuilder setResourceDecoder(ResourceDecoder resourceDecoder) {
        return withResourceDecoder(resourceDecoder);
    }

    @Override
    public BaseRequestBuilder setEncoder(Encoder encoder) {
        return withEncoder(encoder);
    }

    @Override
    public BaseRequestBuilder setModel(Object obj) {
        // The cast is unchecked because of erasure. A model of the wrong type is not rejected
        // here.
        return load((ModelType) obj);
    }

    @Override
    public BaseRequestBuilder setSkipMemoryCache(boolean z) {
        return skipMemoryCache(z);
    }

    @Override
    public BaseRequestBuilder setTransformations(Transformation[] transformationArr) {
        return withTransformation(transformationArr);
    }

    @Override
    public BaseRequestBuilder setDecoder(Decoder decoder) {
        return withDecoder(decoder);
    }

    /**
     * clone and cloneBuilder both go through copy. copy relies on super.cloneBuilder returning an
     * object of this runtime class.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public BaseRequestBuilder cloneBuilder() {
        return copy();
    }

    /**
     * The pools must be read from the other builder's glideUtils before the two default decoders
     * are built from them.
     */
    BitmapRequestBuilder(LoadProvider<ModelType, ImageData, Bitmap, TranscodeType> loadProvider, Class<TranscodeType> transcodeClass, BaseRequestBuilder<ModelType, ?, ?, ?> aBasicRequest_basicRequestBuilder) {
        super(loadProvider, transcodeClass, aBasicRequest_basicRequestBuilder);
        this.bitmapPool = aBasicRequest_basicRequestBuilder.glideUtils.getBitmapPool();
        this.arrayPool = aBasicRequest_basicRequestBuilder.glideUtils.getArrayPool();
        this.streamDecoder = new com.bumptech.glide.load.resource.bitmap.p(this.bitmapPool, this.arrayPool);
        this.fileDescriptorDecoder = new com.bumptech.glide.load.resource.bitmap.h(this.bitmapPool, this.arrayPool);
    }

    @Override
    void applyFitCenter() {
        fitCenter();
    }

    @Override
    void applyCenterCrop() {
        centerCrop();
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> withDecoder(Decoder<ImageData, Bitmap> decoder) {
        super.setDecoder(decoder);
        return this;
    }

    /**
     * Replaces only the file-descriptor decoder and installs a combined decoder built from it. The
     * stream decoder paired with it is always the one built in the constructor.
     */
    public BitmapRequestBuilder<ModelType, TranscodeType> withFileDescriptorDecoder(Decoder<ParcelFileDescriptor, Bitmap> decoder) {
        this.fileDescriptorDecoder = decoder;
        super.setDecoder(new com.bumptech.glide.load.resource.bitmap.l(this.streamDecoder, this.fileDescriptorDecoder));
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> withBitmapTransformation(com.bumptech.glide.load.resource.bitmap.d... dVarArr) {
        super.setTransformations(dVarArr);
        return this;
    }

    /**
     * applyCenterCrop and applyFitCenter route the base class's requests to these two methods.
     */
    public BitmapRequestBuilder<ModelType, TranscodeType> centerCrop() {
        return withBitmapTransformation(glideUtils.getCenterCrop());
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> fitCenter() {
        return withBitmapTransformation(glideUtils.getFitCenter());
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> withTransformation(Transformation<Bitmap>... transformationArr) {
        super.setTransformations(transformationArr);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> placeholder(int i) {
        super.setPlaceholder(i);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> skipMemoryCache(boolean z) {
        super.setSkipMemoryCache(z);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> withEncoder(Encoder encoder) {
        super.setEncoder(encoder);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> override(int i, int i2) {
        super.setOverride(i, i2);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> withDataLoader(DataLoader<ImageData> dataLoader) {
        super.setDataLoader(dataLoader);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> withResourceDecoder(ResourceDecoder resourceDecoder) {
        super.setResourceDecoder(resourceDecoder);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> load(ModelType modeltype) {
        super.setModel(modeltype);
        return this;
    }

    /**
     * The cast holds as long as super.cloneBuilder copies the runtime class.
     */
    public BitmapRequestBuilder<ModelType, TranscodeType> copy() {
        return (BitmapRequestBuilder) super.cloneBuilder();
    }

    @Override
    public Target<TranscodeType> into(ImageView imageView) {
        return super.into(imageView);
    }
}
