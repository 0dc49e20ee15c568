/*
 * Lets the user view, pick, upload and delete the account photo. On view creation it loads the
 * stored photo URL from AppPreferences, or a default image, into a square preview. Tapping the
 * preview or browse asks the host to check storage permission; when the host later reports a
 * chosen photo through onPhotoSelected, the preview switches to it, its details appear, and the
 * now visible upload button sends its path to the host. Delete goes to the host's confirmation.
 */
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

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import es.cyrelin.R;
import es.cyrelin.activity.CuentaActivity;
import es.cyrelin.chat.PhotoData;
import es.cyrelin.core.AccountHost;
import es.cyrelin.settings.AppPreferences;

public class PhotoFragment extends Fragment implements CuentaActivity.PhotoListener {

    private Activity activity;
    private AccountHost host;
    private ImageView previewView;
    private TextView detailsView;
    private AppPreferences session;
    private Button browseButton, uploadButton, deleteButton;
    private LinearLayout contentLayout;

    public void loadPreview() {

        // Both checks test for an empty string; with no saved picture the bundled default is
        // shown. The NO_CACHE policies make Picasso skip its memory and HTTP caches, so a replaced
        // photo at the same URL is fetched again.
        if (session.getMyPic().isEmpty() && session.getMyPic().equals(""))
            Picasso.with(activity).load(R.drawable.photo_default).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.photo_default).error(R.drawable.photo_default).into(previewView);
        else
            Picasso.with(activity).load(session.getMyPic()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.photo_default).error(R.drawable.photo_default).into(previewView);
        // One-shot listener: on the first layout pass it removes itself and sets the preview
        // height to the content width, so a 1080-pixel-wide layout gives a 1080-pixel-tall square.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                previewView.getLayoutParams().height = contentLayout.getMeasuredWidth();
            }
        });
        // CENTER_CROP fills the square and trims whichever side of the image is longer.
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onPhotoSelected(final PhotoData photo, final Activity source) {
        // Posted to the source activity's UI thread because it changes views.
        source.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadButton.setVisibility(View.VISIBLE);
                // The listener captures this photo, so each new selection replaces what the upload
                // button sends.
                uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        host.uploadPhoto(photo.getPath());
                    }
                });
                Picasso.with(source).load(photo.getUri()).into(previewView);
                // FROM_HTML_MODE_LEGACY keeps the older parsing on API 24 and later, where the
                // one-argument overload is deprecated; the size is shown with an MB suffix.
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
            host.checkStoragePermission();
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.confirmDeletePhoto();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        session = new AppPreferences(activity);
        try {
            host = (AccountHost) activity;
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
        // Runs last because it needs every view found above.
        loadPreview();
    }
}
