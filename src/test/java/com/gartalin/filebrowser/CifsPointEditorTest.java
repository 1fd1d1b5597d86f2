/*
 * Tests CifsPointEditor against the real CifsProvider through the application's ContentResolver,
 * reading the results back as one text line per stored row. Each editor starts from an insert or
 * edit intent that must first resolve to CifsPointEditor through the manifest. Fields are filled
 * by setting the EditTextPreference text directly, and saving goes through the save button. The
 * cases cover CIFS and NFS shares (share_mode 0 and 1), editing a stored row, merging rows that
 * produce the same mount point, the URL error messages, delete and the back key.
 */
package com.gartalin.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.view.KeyEvent;

import com.gartalin.filebrowser.Provider.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CifsPointEditorTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication()
			.getContentResolver();

	/** Starts the activity that the manifest resolves the intent to. */
	private CifsPointEditor start(Intent intent) {
		// Fails the test if the manifest's intent filters send this action and URI to another
		// activity; the activity is then built directly.
		assertEquals(CifsPointEditor.class.getName(), intent.resolveActivity(
				RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
		return Robolectric.buildActivity(CifsPointEditor.class, intent).setup().get();
	}

	private CifsPointEditor insert(int mode) {
		return start(new Intent(Intent.ACTION_INSERT, Constants.CONTENT_URI)
				.putExtra("share_mode", mode));
	}

	private static void type(CifsPointEditor editor, String key, String text) {
		((EditTextPreference) editor.findPreference(key)).setText(text);
	}

	private static void save(CifsPointEditor editor) {
		editor.findViewById(R.id.saveButton).performClick();
	}

	/** The stored rows as "url|name|password|option|point", by _id. */
	private String rows() {
		StringBuilder out = new StringBuilder();
		// Sorted by _id so rows appear in insertion order; a null column would print as "null",
		// which is why empty columns in the expected text mean stored empty strings.
		try (Cursor c = resolver.query(Constants.CONTENT_URI, new String[] { "url", "name",
				"password", "option", "point" }, null, null, "_id")) {
			while (c.moveToNext())
				out.append(c.getString(0)).append('|').append(c.getString(1)).append('|')
						.append(c.getString(2)).append('|').append(c.getString(3)).append('|')
						.append(c.getString(4)).append('\n');
		}
		return out.toString();
	}

	@Test
	public void insertsACifsShare() {
		CifsPointEditor editor = insert(0);
		type(editor, "share_url", "//127.0.0.1/music");
		type(editor, "user_name", "guest");
		type(editor, "password", "secret");
		type(editor, "option", "ro");
		save(editor);
		assertTrue(editor.isFinishing());
		assertEquals("//127.0.0.1/music|guest|secret|ro|/NetShare/127.0.0.1-music\n", rows());
	}

	@Test
	public void insertsAnNfsShareWithoutUserOrPassword() {
		CifsPointEditor editor = insert(1);
		assertNull(editor.findPreference("user_name"));
		assertNull(editor.findPreference("password"));
		type(editor, "share_url", "127.0.0.1:/export");
		save(editor);
		// NFS mode has no user or password fields, and the empty columns show that the editor
		// stores blanks for them rather than nulls.
		assertEquals("127.0.0.1:/export||||/NetShare/127.0.0.1-export\n", rows());
	}

	@Test
	public void editsAStoredShareAndMergesOneWithTheSameMountPoint() {
		ContentValues stored = new ContentValues();
		stored.put("url", "//127.0.0.1/music");
		stored.put("point", "/NetShare/127.0.0.1-music");
		stored.put("mode", 0);
		Uri row = resolver.insert(Constants.CONTENT_URI, stored);
		// Relies on an empty table, so the first insert gets _id 1.
		assertEquals(1, ContentUris.parseId(row));

		CifsPointEditor editor = start(new Intent(Intent.ACTION_EDIT, row));
		assertEquals("//127.0.0.1/music", editor.findPreference("share_url").getSummary());
		type(editor, "user_name", "guest");
		save(editor);
		// Editing keeps the row's url and point, fills in the user, and still leaves a single row.
		assertEquals("//127.0.0.1/music|guest|||/NetShare/127.0.0.1-music\n", rows());

		editor = insert(0);
		// A backslash form of the same share produces the same mount point, so saving replaces the
		// stored row's user instead of adding a second row, and the url is stored in slash form.
		type(editor, "share_url", "\\\\127.0.0.1\\music");
		type(editor, "user_name", "admin");
		save(editor);
		assertEquals("//127.0.0.1/music|admin|||/NetShare/127.0.0.1-music\n", rows());
	}

	@Test
	public void saveRefusesAnEmptyOrMalformedUrlAndKeepsEditing() {
		CifsPointEditor editor = insert(0);
		type(editor, "share_url", "");
		save(editor);
		assertEquals("Enter the share before saving", ShadowToast.getTextOfLatestToast());
		type(editor, "share_url", "//nas");
		save(editor);
		assertEquals("The share must look like //host/share", ShadowToast.getTextOfLatestToast());
		// Both failed saves leave the activity open for further editing.
		assertTrue(!editor.isFinishing());

		// NFS URLs need a numeric IPv4 host, so nas:/export is refused.
		editor = insert(1);
		type(editor, "share_url", "nas:/export");
		save(editor);
		assertEquals("The export must look like host:/path, with an IPv4 host",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteButtonRemovesTheRow() {
		CifsPointEditor editor = insert(0);
		editor.findViewById(R.id.deleteButton).performClick();
		assertTrue(editor.isFinishing());
		// The editor's row exists from the moment it opens, so deleting it leaves the table empty.
		assertEquals("", rows());
	}

	@Test
	public void backKeepsAValidEntryAndDropsABadOne() {
		CifsPointEditor editor = insert(0);
		type(editor, "share_url", "//127.0.0.1/music");
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		editor = insert(0);
		type(editor, "share_url", "//nas");
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		// Back saves the first, valid entry and drops the second editor's row, because //nas has
		// no share part.
		assertEquals("//127.0.0.1/music||||/NetShare/127.0.0.1-music\n", rows());
	}
}
