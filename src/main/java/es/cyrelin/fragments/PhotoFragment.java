package es.cyrelin.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.p;
import com.a.a.q;
import com.a.a.t;

import es.cyrelin.R;
import es.cyrelin.activity.CuentaActivity;
import es.cyrelin.chat.PhotoData;
import es.cyrelin.core.PasscodeHost;
import es.cyrelin.settings.AppPreferences;

public class PhotoFragment extends Fragment implements CuentaActivity.PhotoListener {

    private Activity activity;
    private PasscodeHost host;
    private ImageView previewView;
    private TextView detailsView;
    private AppPreferences session;
    private Button browseButton, uploadButton, deleteButton;
    private LinearLayout contentLayout;

    public void loadPreview() {

        // The && only matters when the pic is empty; a non-empty pic loads from the stored
        // address.
        if (session.getMyPic().isEmpty() && session.getMyPic().equals(""))
            t.a(activity).a(R.drawable.photo_default).a(p.NO_CACHE).a(q.NO_CACHE).a(R.drawable.photo_default).b(R.drawable.photo_default).a(previewView);
        else
            t.a(activity).a(session.getMyPic()).a(p.NO_CACHE).a(q.NO_CACHE).a(R.drawable.photo_default).b(R.drawable.photo_default).a(previewView);
        // The layout width is only known after layout, so the preview is made square then.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before API 16 only the older, misspelled remove method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                previewView.getLayoutParams().height = contentLayout.getMeasuredWidth();
            }
        });
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onPhotoSelected(final PhotoData photo, Activity e) {
        final Activity p = e;
        p.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadButton.setVisibility(View.VISIBLE);
                // A new listener is set on each selection, so upload sends the path of the latest
                // photo.
                uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        host.uploadPhoto(photo.getPath());
                    }
                });
                t.a(p).a(photo.getUri()).a(previewView);
                // API 24 and later need the flagged fromHtml overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    detailsView.setText(Html.fromHtml("<b>Nombre:</b> " + photo.getName() + "<br><b>Tama\u00f1o:</b> " + photo.getSize() + "MB <br><b>Extensi\u00f3n:</b> " + photo.getExtension(), Html.FROM_HTML_MODE_LEGACY));
                else
                    detailsView.setText(Html.fromHtml("<b>Nombre:</b> " + photo.getName() + "<br><b>Tama\u00f1o:</b> " + photo.getSize() + "MB <br><b>Extensi\u00f3n:</b> " + photo.getExtension()));
            }
        });
    }

    View.OnClickListener browseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.choosePhoto();
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.deletePhoto();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The session has to exist before onViewCreated calls loadPreview.
        session = new AppPreferences(activity);
        try {
            host = (PasscodeHost) activity;
        } catch (ClassCastException e) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_foto, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        previewView = (ImageView) view.findViewById(R.id.preview);
        previewView.setOnClickListener(browseListener);
        detailsView = (TextView) view.findViewById(R.id.details);
        browseButton = (Button) view.findViewById(R.id.buscar);
        browseButton.setOnClickListener(browseListener);
        deleteButton = (Button) view.findViewById(R.id.eliminar);
        deleteButton.setOnClickListener(deleteListener);
        uploadButton = (Button) view.findViewById(R.id.cargar);
        contentLayout = (LinearLayout) view.findViewById(R.id.photo_content);
        // Called last, because it uses contentLayout and previewView, which are found above.
        loadPreview();
    }
}
