/*
 * Edits one network-share row of a content provider through a preference screen. onCreate finds
 * the row URI in one of three ways: from an edit intent, from saved state, or by inserting a new
 * row that carries a mode extra. fillUI then copies the row's url, name, password and option into
 * EditTextPreferences. The shared-preference listener, registered between onResume and onPause,
 * keeps each summary in step with the stored text. validateAndSave reads those summaries back,
 * normalizes the url, derives a mount point under /NetShare/ and updates the row; Save, Back and
 * Delete all end in it or in a row delete.
 */
package com.gartalin.filebrowser;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.gartalin.filebrowser.Provider.Constants;

public class CifsPointEditor extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
    private static final String TAG = CifsPointEditor.class.getSimpleName();
    /**
     * fillUI reads the columns by position (0 url through 4 mode), so this order must match those
     * indexes.
     */
    private static final String[] sProjection = new String[] {"url", "name",
                                                              "password", "option", "mode" };
    private Cursor      mCursor;
    private Uri         mUri;
    /**
     * 0 selects the //host/share url rules and 1 the host:/path rules with NFS titles. It stays -1
     * when the row is empty, and then validateUrl always returns null.
     */
    private int         mMode = -1;

    /////////UI/////////////
    private Button      mSaveBtn;
    private Button      mDelBtn;
    private EditTextPreference mUrl;
    private EditTextPreference mUser;
    private EditTextPreference mPassword;
    private EditTextPreference mOption;

    /**
     * Summary text shown for empty values. checkNotSet maps it back to "", so a typed value equal
     * to this text is saved as empty.
     */
    private static String sNotSet = null;
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.cifs_point_editor);
        setContentView(R.layout.cifs_edit_preference);

        sNotSet = getResources().getString(R.string.cifs_not_set);
        mSaveBtn = (Button)findViewById(R.id.saveButton);
        mDelBtn  = (Button)findViewById(R.id.deleteButton);
        mSaveBtn.setOnClickListener(this);
        mDelBtn.setOnClickListener(this);
        mUrl      = (EditTextPreference)findPreference("share_url");
        mUser     = (EditTextPreference)findPreference("user_name");
        mPassword = (EditTextPreference)findPreference("password");
        mOption   = (EditTextPreference)findPreference("option");

        final Intent intent = getIntent();
        String action = intent.getAction();
        // ACTION_EDIT is tested before the saved state, and the saved state before ACTION_INSERT,
        // so a recreated insert screen reuses its row instead of inserting a second one.
        if (action.equals(Intent.ACTION_EDIT))
        {
            mUri = intent.getData();
        }
        else if (icicle != null)
        {
            // Recreated, e.g. after a rotation: the row inserted before is edited on.
            mUri = icicle.getParcelable("uri");
        }
        else if (action.equals(Intent.ACTION_INSERT))
        {
            if (intent.getExtras() == null)
            {
                finish();
                return;
            }
            // A missing "share_mode" extra yields 0.
            final int mode = intent.getExtras().getInt("share_mode");
            final ContentValues cv = new ContentValues();
            cv.put("mode", mode);
            mUri = getContentResolver().insert(intent.getData(), cv);
        }
        // Covers an insert that returned null and an intent with none of the handled cases.
        if (mUri == null)
        {
            finish();
        }
        else
        {
            // The cursor is only needed for the first fill and is closed right after.
            mCursor = getContentResolver().query(mUri, sProjection, null, null, null);
            mCursor.moveToFirst();
            fillUI();
            mCursor.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets onCreate find the same row after recreation.
        outState.putParcelable("uri", mUri);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        PreferenceGroup ps = (PreferenceGroup)findPreference("editor");
        if (ps != null)
        {
            // mMode is set by fillUI in onCreate, which runs before onResume. Mode 1 hides the
            // user and password entries; any other mode puts them back.
            if (mMode == 1)
            {
                ps.removePreference(mUser);
                ps.removePreference(mPassword);
            }
            else
            {
                ps.addPreference(mUser);
                ps.addPreference(mPassword);
            }
        }

        // From here on, every edit refreshes the matching summary, which validateAndSave later
        // reads.
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private String checkNull(final String str)
    {
        // Null or "" becomes the placeholder, so an unset option shows sNotSet as its summary.
        return (str == null || str.length() == 0) ? sNotSet : str;
    }

    void fillUI()
    {
        if (mCursor.getCount() > 0)
        {
            // An empty cursor leaves every field and mMode untouched.
            mMode = mCursor.getInt(4);
            if (mMode == 1)
            {
            	mUrl.setTitle(R.string.share_url_nfs);
            	mUrl.setDialogTitle(R.string.share_url_nfs);
            }
            String url = mCursor.getString(0);
            if (url == null || url.length() == 0)
            {
                // An empty url is prefilled from the stored "ip_prefix". Mode 0 adds "//", so a
                // prefix "10.0.0." shows as "//10.0.0.".
                SharedPreferences prefs = this.getSharedPreferences("path_node", MODE_PRIVATE);
                url = prefs.getString("ip_prefix", "");
                if (mMode == 0)
                {
                    url = "//" + url;
                }
            }
            mUrl.setText(url);

            mUser.setText(mCursor.getString(1));
            mPassword.setText(mCursor.getString(2));
            mOption.setText(mCursor.getString(3));
            // Summaries are set after the texts because saving reads the summaries, not the texts.
            mUrl.setSummary(checkNull(mUrl.getText()));
            mUser.setSummary(checkNull(mUser.getText()));
            mPassword.setSummary(checkNull(mPassword.getText()));
            mOption.setSummary(checkNull(mOption.getText()));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Save the entry if valid, otherwise discard it.
                validateAndSave(false);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String checkNotSet(String str)
    {
        return (str == null || str.equals(sNotSet)) ? "" : str;
    }

    private String validateUrl(String url)
    {
        String validated = null;
        if (mMode == 0)
        {
            if (url.lastIndexOf('/') < ("//1.1.1.1/x".length() - 1) &&
                url.lastIndexOf('\\') < ("//1.1.1.1/x".length() - 1) ||
                url.lastIndexOf('\\') == (url.length() - 1) ||
                url.lastIndexOf('/') == (url.length() - 1))
            {
                return null;            // The url should at least look like "//1.1.1.1/x".
            }
            char[] temp = new char[url.length()];
            int count = 0;
            for (int i = 0; i < url.length(); i++)
            {
                char v = url.charAt(i);
                // The first two chars must both be slashes of either kind and are normalized to
                // '/'.
                if (i == 0 || i == 1)
                {
                    count++;
                    if (v != '\\' && v != '/')
                    {
                        return null;
                    }
                    v = '/';
                }
                else
                {
                    if (v == '\\')
                    {
                        v = '/';
                        count++;
                    }
                    else if (v == '/')
                    {
                        count++;
                    }
                }
                temp[i] = v;
            }
            if (count == 3)
            {
                validated = new String(temp);
            }
        }
        else if (mMode == 1)
        {
            int keyIndex = url.indexOf(":/");
            if (keyIndex == -1)
            {
                keyIndex = url.indexOf(":\\");
            }
            if (keyIndex == -1 || keyIndex < 7 || keyIndex > 15 ||
                keyIndex == url.length() - 2)   // "123.123.123.123:/..."
            {
                return validated;
            }
            char[] temp = new char[url.length()];
            int count = 0;
            for (int i = 0; i < url.length(); i++)
            {
                char v = url.charAt(i);
                if (v == '.')
                {
                    if (i < keyIndex && i != 0 && url.charAt(i-1) != '.' && url.charAt(i+1) != '.')
                    {
                        count++;
                    }
                }
                else if (v == '\\' || v == '/')
                {
                    v = '/';
                }
                temp[i] = v;
            }
            if (count == 3)
            {
                validated = new String(temp);
            }
        }
        return validated;
    }

    private boolean validateAndSave(boolean auto)
    {
        boolean valid = false;
        // The values come from the summaries, which mirror the stored texts; checkNotSet turns the
        // placeholder back into "".
        String url = checkNotSet(mUrl.getSummary().toString());
        String name = checkNotSet(mUser.getSummary().toString());
        String pwd = checkNotSet(mPassword.getSummary().toString());
        String option = checkNotSet(mOption.getSummary().toString());
        int wrongPrompt = R.string.format_wrong_prompt;
        if (mMode ==1 )
        {
        	wrongPrompt = R.string.format_wrong_prompt_nfs;
        }

        // With an empty url, Save keeps the row and shows a toast, while Back (auto false) deletes
        // it.
        if (url.length() < 1)
        {
            if (auto)
            {
                Toast.makeText(this,  getString(R.string.empty_save_prompt), Toast.LENGTH_LONG).show();
            }
            else
            {
                // Discard the entry.
                getContentResolver().delete(mUri, null, null);
            }
        }
        else if ((url = validateUrl(url)) == null)
        {
            if (auto)
            {
                Toast.makeText(this,  getString(wrongPrompt), Toast.LENGTH_LONG).show();
            }
            else
            {
                // Discard the entry.
                getContentResolver().delete(mUri, null, null);
            }
        }
        else
        {
            String mounted_point = null;
            if (mMode == 0 )
            {
                final int start = "//".length();      // Skip '//' prefix.
                final int deli = url.lastIndexOf('/');
                mounted_point = "/NetShare/" + url.substring(start, deli) + "-" + url.substring(deli+1);
            }
            else if (mMode == 1)
            {
                String fakeUrl = url.replace(":/", "/");
                fakeUrl = fakeUrl.replace('/', '-');
                mounted_point = "/NetShare/" + fakeUrl;
            }
            Log.d(TAG, "URL = " + url + ", MP = " + mounted_point);
            Cursor existedItem = null;
            try
            {
                final String []proj = {"_id"};
                // If another row already has this mount point, the current row is dropped and mUri
                // switches to that row. Two rows therefore never end up with the same point
                // through this path.
                existedItem = getContentResolver().query(Constants.CONTENT_URI, proj, "point=?", new String[] {mounted_point}, null);
                if (existedItem.getCount() > 0)
                {
                    existedItem.moveToFirst();
                    Uri tempUri = ContentUris.withAppendedId(Constants.CONTENT_URI, existedItem.getLong(0));
                    if (!tempUri.equals(mUri))
                    {
                        // Drop the current entry; the existing one is updated instead.
                        getContentResolver().delete(mUri, null, null);                        
                    }
                    mUri = tempUri;
                    Log.d(TAG, "The same url already exist, so just update not insert new one");
                }
            }
            catch (Exception e)
            {
                // A failed lookup is only logged, and the update below still goes to the current
                // mUri.
                e.printStackTrace();
            }
            finally
            {
                if (existedItem != null)
                {
                    existedItem.close();
                }
            }

            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("name", name);
            values.put("password", pwd);
            values.put("option", option);
            // "mode" is not written, so the row keeps the value set at insert time.
            values.put("point", mounted_point);
            
            getContentResolver().update(mUri, values, null, null);
            valid = true;
        }
        return valid;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = findPreference(key);
        if (pref != null)
        {
            // A key removed or set to "" falls back to the placeholder summary.
            pref.setSummary(checkNull(sharedPreferences.getString(key, "")));
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.saveButton)
        {
            if (validateAndSave(true))
            {
                finish();
            }
        }
        else if (v.getId() == R.id.deleteButton)
        {
            // Deletes without any validation and closes.
            getContentResolver().delete(mUri, null, null);
            finish();
        }
    }
}
