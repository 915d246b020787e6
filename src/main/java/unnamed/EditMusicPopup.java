/*
 * Shows a small popup menu with two text buttons, add music and change volume, and forwards each
 * tap to an EditMenuListener set by the owner. The constructor inflates the layout and wires both
 * buttons to this popup's onClick, which picks the callback by view id. Taps that arrive before
 * setListener is called are ignored.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalroto.commonutil.widget.ViewFinder;
import com.jalroto.wallpaper.R;

/**
 *
 * 编辑MusicPopupWindow
 *
 */
public class EditMusicPopup extends PopupWindow implements View.OnClickListener {

    public interface EditMenuListener {
        void onAddMusic();
        void onChangeVolume();
    }

    private EditMenuListener listener;
    private Context context;
    private TextView addMusicButton;
    private TextView changeVolumeButton;

    public EditMusicPopup(Context context) {
        this.context = context;
        View view = inflateContent();
        setContentView(view);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // An empty BitmapDrawable background, together with outside-touchable and focusable, lets
        // a tap outside the popup or the back key dismiss it.
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_add_music:
                if (listener != null) {
                    listener.onAddMusic();
                }
                break;
            case R.id.popup_change_volume:
                if (listener != null) {
                    listener.onChangeVolume();
                }
                break;
        }
    }

    /**
     * Inflated without a parent, so the popup takes its size from the wrap-content width and
     * height set in the constructor.
     */
    private View inflateContent() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_window_edit_music, null);
        addMusicButton = (TextView) ViewFinder.findView(view, R.id.popup_add_music);
        addMusicButton.setOnClickListener(this);
        changeVolumeButton = (TextView) ViewFinder.findView(view, R.id.popup_change_volume);
        changeVolumeButton.setOnClickListener(this);
        return view;
    }

    public void setListener(EditMenuListener listener) {
        this.listener = listener;
    }

}
