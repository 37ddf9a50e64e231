/*
 * Holds media references as a map from a category key, such as "gallery" or "audios", to a list of
 * file references, and is read from and written to JSON with Gson. The extension patterns select
 * references by media kind, and getPatternForTypes maps a set of Type values to one of them. The
 * getAllFileNames variants collect distinct references that pass a pattern, and the static GetAll
 * helpers merge the references of several Contains holders into one set. getFirst, getFirstFile
 * and getFiles turn stored entries into names and File objects through Utils.machinify and
 * Utils.getFullPath, passing "audios" entries through Localization.t first.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.UrlUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import pt.beware.common.Localization;

/**
 * Multimedia references container
 */
public class Multimedia extends HashMap<String, ArrayList<String>> implements Serializable {

    private static final String TAG = CodeUtils.getTag(Multimedia.class);
    
    /**
     * Matches a file name with a 3 or 4 character alphanumeric extension.
     * @see Multimedia.Type#toString()
     */
    public static final Pattern FILE_MATCHER = Pattern.compile(".*\\.([a-zA-Z0-9]{3,4}+)");
    /**
     * Extension alternatives are joined with '|' so they can be spliced into the regex groups
     * below and returned by Type.toString.
     */
    public static final String audio_exts = "mp3";
	public static final String image_exts = "jpg|jpeg|gif|bmp|png";
    public static final String video_exts = "mp4";
    /**
     * Each matcher needs the whole reference to end in one of the listed extensions, ignoring
     * case: "Photo.JPG" passes IMAGE_MATCHER, while "photo.jpg.txt" and "jpg" do not.
     */
    public static final Pattern IMAGE_MATCHER = Pattern.compile(String.format(".*\\.(%s)", image_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", audio_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s|%s)", image_exts, audio_exts, video_exts), Pattern.CASE_INSENSITIVE);
    
    /**
     * Each Iterable must yield Contains objects, because the cast is unchecked and a different
     * element fails only when it is reached. A null pattern takes every reference that contains a
     * dot. The HashSet drops duplicates across holders and keeps no order.
     */
    public static Set<String> GetAllFiles(Pattern pattern, Contains main, Iterable... lists) {
        Set<String> ale = new HashSet<String>();
        
        if (pattern != null)
            ale.addAll(main.getMultimedia().getAllFileNames(pattern));
        else ale.addAll(main.getMultimedia().getAllFileNames());
        
        // Both branches give the same result as calling getAllFileNames(pattern) for every holder,
        // since that overload falls back to the unfiltered one when pattern is null.
        if (pattern != null)
            for (Iterable list : lists) {
                for (Contains contain : ((Iterable<Contains>) list)) {
                    ale.addAll(contain.getMultimedia().getAllFileNames(pattern));
                }
            }
        else
            for (Iterable list : lists) {
                for (Contains contain : ((Iterable<Contains>) list)) {
                    ale.addAll(contain.getMultimedia().getAllFileNames());
                }
            }
        return ale;
    }

    /**
     * Same merge as GetAllFiles, but only references whose file is missing on disk are kept. A
     * null pattern here admits every non-null reference, with no dot check.
     */
    public static Set<String> GetAllNonExistentFiles(Pattern pattern, Contains main, Iterable... lists) {
        Set<String> ale = new HashSet<String>();

        ale.addAll(main.getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));

        for (Iterable list : lists) {
            for (Contains contain : ((Iterable<Contains>) list)) {
                ale.addAll(contain.getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));
            }
        }


        return ale;
    }

	public static Multimedia FromJSON(String json) {
		return new Gson().fromJson(json, Multimedia.class);
	}

    /**
     * Never returns null. A null, empty or literal "null" string, or JSON that Gson cannot parse,
     * gives an empty Multimedia, and a parse failure is logged instead of thrown.
     */
    public static Multimedia createMultimediaObject(String multimedia) {
        if (multimedia == null || multimedia.isEmpty() || "null".equals(multimedia)) {
            return new Multimedia();
        }

        try {
            return Multimedia.FromJSON(multimedia);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return new Multimedia();
        }
    }

    public ArrayList<String> getAllFileNames() {
        ArrayList<String> ale = new ArrayList<String>();
        // jaTem records what was already added, so each reference appears once. Order follows
        // first sight, but the order of keys comes from HashMap iteration and is unspecified.
        Set<String> jaTem = new HashSet<String>();
        for (Entry<String, ArrayList<String>> listaDeRefs : this.entrySet()) {
            ArrayList<String> refs = listaDeRefs.getValue();
            for (String ref : refs) {
                // se nao e nulo o item e o ficheiro nao esta ja na lista, a nao ser que nao tenha '.'
                if (ref != null && ref.contains(".")) {
					if (jaTem.contains(ref)) {
						continue;
					}
                    jaTem.add(ref);
                    ale.add(ref);
                }
            }
        }
        return ale;
    }

    
	/**
	 * Unlike the unfiltered overload, no dot check is made here, so the filter alone decides.
	 */
	public ArrayList<String> getAllFileNames(Pattern filter) {
		if (filter == null)
			return getAllFileNames();
		ArrayList<String> ale = new ArrayList<String>();
		Set<String> jaTem = new HashSet<String>();
		for (Entry<String, ArrayList<String>> listaDeRefs : this.entrySet()) {
			ArrayList<String> refs = listaDeRefs.getValue();
			for (String ref : refs) {
				if (ref != null //
						&& filter.matcher(ref).matches() //
						&& !jaTem.contains(ref)) {

					jaTem.add(ref);
					ale.add(ref);

				}
			}
		}
		return ale;
	}

    /**
     * Replica o comportamento de {@link #getAllFileNames(java.util.regex.Pattern)} mas só retornando as referências de ficheiros que não existem.
     */
    public Set<String> getAllFileNamesOfNonExistingFiles(Pattern filter) {
        // jaTem doubles as the result, and being a Set it drops duplicate references.
        Set<String> jaTem = new HashSet<String>();
        for (Entry<String, ArrayList<String>> listaDeRefs : this.entrySet()) {
            ArrayList<String> refs = listaDeRefs.getValue();
            for (String ref : refs) {
                // Each matching reference costs one file-system probe through File.exists, after
                // Utils.machinify and Utils.getFullPath.
                if (ref != null //
                        && (filter == null || filter.matcher(ref).matches())
                        && !Utils.getFullPath(Utils.machinify(ref)).exists()) {

                    jaTem.add(ref);

                }
            }
        }
        return jaTem;
    }
	
	public static enum Type {
		IMAGE, AUDIO, VIDEO;
		/**
		 * IMAGE, for example, gives "jpg|jpeg|gif|bmp|png". The throw after the switch is there
		 * only because Java cannot see that the switch covers every constant.
		 */
		public String toString() {
			switch (this) {
			case IMAGE:
				return image_exts;
			case AUDIO:
				return audio_exts;
			case VIDEO:
				return video_exts;
			}
			throw new UnsupportedOperationException("uh?");
		}
	}
	
	/**
	 * Returns the precomputed pattern for exactly the requested kinds. For EnumSet.of(AUDIO,
	 * VIDEO), hasI is false while hasV and hasA are true, giving AUDIO_VIDEO_MATCHER. An empty set
	 * returns null, which getAllFileNames(Pattern) and GetAllFiles treat as no filter.
	 */
	public static Pattern getPatternForTypes(EnumSet<Type> types) {
		boolean hasA = types.contains(Type.AUDIO);
		boolean hasI = types.contains(Type.IMAGE);
		boolean hasV = types.contains(Type.VIDEO);

		if (hasI) {
			if (hasV) {
				if (hasA) { //iva
					return IMAGE_AUDIO_VIDEO_MATCHER;
				} else { //iv
					return IMAGE_VIDEO_MATCHER;
				}
			} else {
				if (hasA) { //ia
					return IMAGE_AUDIO_MATCHER;
				} else { //i
					return IMAGE_MATCHER;
				}
			}
		} else {
			if (hasV) {
				if (hasA) { //va
					return AUDIO_VIDEO_MATCHER;
				} else { //v
					return VIDEO_MATCHER;
				}
			} else {
				if (hasA) { //a
					return AUDIO_MATCHER;
				}
				else { //_
					return null;
				}
			}
		}
	}


    public ArrayList<String> getAllImages() {
        return getAllFileNames(Multimedia.IMAGE_MATCHER);
    }

    public ArrayList<String> getAllAudios() {
        return getAllFileNames(Multimedia.AUDIO_MATCHER);
    }

	/**
	 * Only the first entry is looked at. The result is null when the key is absent, its list is
	 * empty, or that first entry is null, even if later entries are set.
	 */
	public String getFirst(String key) {
		ArrayList<String> al = get(key);
		if (al != null && !al.isEmpty()) {
			String ref = al.get(0);
			if (ref != null) {
				if ("audios".equals(key)) {
					ref = Localization.t(ref);
				}
				return Utils.machinify(ref);
			}
		}
		return null;
	}

    public File getFirstFile(String key) {
        String first = getFirst(key);
        if (first != null) {
            return Utils.getFullPath(first);
        }
        return null;
    }

    public String toJson() {
		return new Gson().toJson(this);
	}

    /**
     * Maps every non-null entry to a File in list order, applying the same "audios" and machinify
     * steps as getFirst. An absent key gives an empty list.
     */
    public ArrayList<File> getFiles(String key) {
        boolean isAudios = "audios".equals(key);
        ArrayList<File> ale = new ArrayList<File>();
        ArrayList<String> al = get(key);
        if (al != null) {
            for (String ref : al) {
                if (ref != null) {
                    if (isAudios) ref = Localization.t(ref);
                    ref = Utils.machinify(ref);
                    ale.add(Utils.getFullPath(ref));
                }
            }
        }
        return ale;
    }

    /**
     * Take URLs and convert to File
     */
    public static ArrayList<File> convertUrlListToPathList(ArrayList<String> urls) {
        // Resolves through ResourceUtils.getFullPath, not the Utils.getFullPath used by the
        // instance methods, applied to UrlUtils.getLastSegmentOfURL of each entry.
        ArrayList<File> ale = new ArrayList<File>();
        for (String ref : urls) {
            ale.add(ResourceUtils.getFullPath(UrlUtils.getLastSegmentOfURL(ref)));
        }
        return ale;
    }

    /**
     * Take URLs and convert to Strings
     */
    public static ArrayList<String> convertUrlListToFilenameList(ArrayList<String> urls) {
        ArrayList<String> ale = new ArrayList<String>();
        for (String ref : urls) {
            ale.add(UrlUtils.getLastSegmentOfURL(ref));
        }
        return ale;
    }

    /**
     * Implemented by Point. GetAllFiles and GetAllNonExistentFiles read references through it.
     */
    public static interface Contains {
        public Multimedia getMultimedia();
    }




}
