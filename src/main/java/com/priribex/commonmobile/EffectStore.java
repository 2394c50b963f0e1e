/*
 * Keeps sound effect presets as small binary files named "<preset>.txt" in a SoundEffects folder
 * under the app's files directory, and offers dialogs to name or delete them. Bundled asset
 * presets are copied in once, guarded by a preference flag. Loading always yields one EffectState
 * per EffectType except the last, filling gaps with defaults. Edits through updateSoundEffect load
 * the last selected preset and save the result as the "Custom" preset.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import support.FileUtils;
import app.support.Preferences;
import app.support.ResultCallback;
import support.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public abstract class EffectStore {

	/**
	 * updateSoundEffect and saveSoundEffects always write to this preset, whichever preset the
	 * effects were loaded from.
	 */
	static String defaultPresetName="Custom";


    /**
     * Returns the failure instead of throwing it, and returns null on success or when nothing
     * needed copying.
     */
    static Exception copyAssetSounds(Context context, boolean overwriteExisting) {
		try {
			boolean soundFilesCopied=(boolean)Preferences.get(context, PrefKeys.soundPresetFilesCopied);
			// Copies only on the first run or when forced. The flag is set after the loop, so a
			// failure partway leaves it false and the next call copies every file again.
			if (soundFilesCopied==false || overwriteExisting) {
				//copy sound effect data files
				String[] files=context.getAssets().list("sound_effects");
				for (int i=0; i<files.length; i++) {
                    String assetName=String.format(Locale.US, "%s/%s", "sound_effects", files[i]);
					// Each asset keeps its file name, replacing any file of that name in the
					// effects folder.
					File outputFile=new File(getEffectsDirectory(context), files[i]);
					Utils.copyStream(context.getAssets().open(assetName), new FileOutputStream(outputFile));
				}
                Preferences.set(context, PrefKeys.soundPresetFilesCopied, true);
            }
			return null;
		} catch (Exception e) {
            return e;
		}
	}

    /**
     * Deletes the preset file only when the user taps yes, and the callback then gets true without
     * checking the result of delete(); "no" closes the dialog with no callback.
     */
    static void confirmDeleteSound(final Context context, final String name, final ResultCallback callback) {
        final AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
        alertBuilder.setTitle(Strings.deletePresetTitle)
                .setMessage(Strings.confirmMessage)
                .setNegativeButton(Strings.no, null)
                .setPositiveButton(Strings.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new File(getEffectsDirectory(context), String.format("%s.%s", name, "txt")).delete();
                                callback.onResult(true);
                            }
                        })
                .create().show();
    }

    /**
     * Keeps only files whose extension is "txt" and sorts them by upper-cased name, so case is
     * ignored: "bass.txt" sorts before "Drums.txt".
     */
    static File[] listSoundFiles(Context context) {
        File dir=getEffectsDirectory(context);
        File[] files=dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return FileUtils.getExtension(file, false).equals("txt");
            }
        });

        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((File)o1).getName().toUpperCase().compareTo(((File)o2).getName().toUpperCase());
            }
        });

        return files;
    }

	/**
	 * Names come without the extension, in the same order as listSoundFiles, which is the order of
	 * the preset tabs.
	 */
	static String[] listSoundNames(Context context) {
		File[] files=listSoundFiles(context);
		String[] list=new String[files.length];
		for (int i=0; i<files.length; i++) {
			list[i]=FileUtils.getBaseName(files[i]);
		}
		return list;
	}

	/**
	 * Reads one boolean (enabled) and one float (level) per entry, 5 bytes each. If the file
	 * cannot be opened, or a read fails partway, the entries not read are disabled at their
	 * type's default level, so the array is always full.
	 */
	static EffectState[] loadSoundEffects(Context context, String name) {
		// There is one slot per EffectType except the last constant. With five types, the file
		// holds four entries, or 20 bytes.
		EffectState[] list=new EffectState[EffectType.values().length-1];
		DataInputStream is=null;
		try {
			is=new DataInputStream(new FileInputStream(
					new File(getEffectsDirectory(context), String.format("%s.%s", name, "txt"))));

			for (int i=0; i<list.length; i++) {
				list[i]=new EffectState(
						is.readBoolean(),
						is.readFloat()
				);
			}
		} catch (Exception e) {
			// A missing file or a short read ends the loop early, and the slots already filled
			// keep their values.
			AppUtils.log.error(e);
		}
		finally {
			Utils.closeQuietly(is);
		}
		// Any null slot here was not read, so it gets the default of the EffectType at the same
		// index.
		for (int i=0; i<list.length; i++) {
			if (list[i]==null) list[i]=new EffectState(false, EffectType.values()[i].defaultValue);
		}
		return list;
	}

    static EffectState[] loadCurrentEffects(Context context) {
        // Loads whichever preset was last selected, which is not necessarily "Custom".
        return loadSoundEffects(context, (String)Preferences.get(context, PrefKeys.lastSelectedPresetName));
    }
    
	/**
	 * Creates the folder on each call if it is missing, so callers can build file paths in it
	 * right away.
	 */
	static File getEffectsDirectory(Context context) {
		String dirPath=String.format(Locale.US, "%s/%s", context.getFilesDir().getAbsolutePath(), "SoundEffects");
		File dir=new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Writes the entries in array order, 1 byte for enabled and 4 for level, so three entries make
	 * 15 bytes; this layout must match loadSoundEffects. Returns false on any write failure, and
	 * the stream is closed in every case.
	 */
	static boolean writeSoundEffects(File file, EffectState[] list) {
		DataOutputStream os=null;
		try {
			os=new DataOutputStream(new FileOutputStream(file));

			for (int i=0; i<list.length; i++) {
				os.writeBoolean(list[i].enabled);
				os.writeFloat(list[i].level);
			}

			return true;
		}
		catch (Exception e) {
			AppUtils.log.error(e);
			return false;
		}
		finally {
			Utils.closeQuietly(os);
		}
	}


	/**
	 * A null enabled or level leaves that field as loaded, and i must be a valid index into the
	 * effect array. For example, (2, null, 0.5f) changes only the level of entry 2, and then the
	 * whole set is saved as "Custom".
	 */
	static boolean updateSoundEffect(Context context, int i, Boolean enabled, Float level) {
		EffectState[] effects=loadCurrentEffects(context);

		if (enabled!=null) {
            effects[i].enabled=enabled;
        }
		if (level!=null) {
            effects[i].level=level;
        }

		return saveSoundEffects(context, effects);
	}

	static boolean saveSoundEffects(Context context, EffectState[] effects) {
		File file=new File(getEffectsDirectory(context), String.format("%s.%s", defaultPresetName, "txt"));
		// The old "Custom" file is removed before it is written afresh.
		if (file.exists()) {
			file.delete();
		}

		return writeSoundEffects(file, effects);
	}

	/**
	 * Asks for a name and writes the effects as that preset. The callback gets the saved name, or
	 * an empty string if writing failed; cancelling or entering a blank name calls nothing.
	 */
	static void createSoundPreset(final Context context, final EffectState[] effects, final ResultCallback callback) {
		final EditText input=new EditText(context);
		input.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));

		final AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
		alertBuilder.setTitle(Strings.savePresetTitle)
		.setView(input)
		.setNegativeButton(Strings.cancel, null)
		.setPositiveButton(Strings.save,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name=input.getText().toString().trim();
				// A name that is blank after trimming closes the dialog without saving.
				if (name.length()==0) {
					return;
				}

				final File file=new File(getEffectsDirectory(context), String.format("%s.%s", name, "txt"));
				// An existing preset of that name is replaced only after a second confirmation.
				if (file.exists()) {
					AlertDialog.Builder alertBuilder2=new AlertDialog.Builder(context);
					alertBuilder2.setTitle(Strings.overwritePresetTitle)
					.setMessage(Strings.confirmMessage)
					.setNegativeButton(Strings.no, null)
					.setPositiveButton(Strings.yes,
							new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    file.delete();
                                    boolean result=writeSoundEffects(file, effects);
                                    callback.onResult(result ? FileUtils.getBaseName(file) : "");
                                }
                            })
					.create().show();				
				} else {
					boolean result=writeSoundEffects(file, effects);
					callback.onResult(result ? FileUtils.getBaseName(file) : "");
				}
			}
		}
				)
				.create().show();

	}
}
