package app.license;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

public class LinkPreference extends Preference {

    // The link to open. It can be a "http:", or a "market:" or any other scheme
    public String link;

    public LinkPreference(final Context context) {
        super(context);
        initClickListener();
    }

    /**
     * Constructor used by android to create a Preference defined inside the layout xml based on
     * its class name
     */
    public LinkPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initClickListener();
    }

    /**
     * Every constructor installs the listener, since Android may use any of them to inflate the
     * preference.
     */
    public LinkPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClickListener();
    }

    /**
     * The four-argument Preference constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LinkPreference(
            final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initClickListener();
    }

    /**
     * @param link The link to open on click (can be a 'market:...' or 'http:...').
     */
    public void setLink(final String link) {
        // The listener reads this field when clicked, so the latest value set is the one followed.
        this.link = link;
    }

    /**
     * Final because constructors call it. An override would run before the subclass fields are
     * set.
     */
    public final void initClickListener() {
        this.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Thrown outside the try, so a missing or empty link is not turned into a toast.
                if (link == null || "".equals(link)) {
                    throw new RuntimeException("No link to follow");
                }

                // Any failure to start the activity, such as no handler for the scheme, is shown
                // as a toast of the exception message.
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    getContext().startActivity(intent);
                } catch (final Throwable e) {
                    Toast.makeText(preference.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // The click is always reported as handled, even after a failure.
                return true;
            }
        });
    }
}
