/*
 * Keeps one audio file together with an optional cover image and text tags, and moves it to and
 * from JSON: toJson writes the fields by hand, and create reads them back from a JSONObject.
 * Ordering and equality both come from compareTo. It compares first by the sortType chain when
 * sortType is set, then by the containerType chain, and finally by bare file name. hashCode uses
 * only the file.
 */
package hba.audio;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioFileContainer implements Comparable<AudioFileContainer>{
  /**
   * Must be non-null before getAbsolutePath, toJson, toString, compareTo or hashCode run; the
   * no-argument constructor leaves it null until create assigns it.
   */
  public File file;
  public File coverImg = null;
  /**
   * Tags are plain strings and compare lexically, so a track of "10" sorts before "9".
   */
  public String artist=null, album=null, title=null, track=null, year=null;
  /**
   * Picks the fallback chain in compareTo, used when sortType is null or its chain finds no field
   * set on both sides.
   */
  public ContainerType containerType = ContainerType.TRACK;
  public SortType sortType = null;

  public AudioFileContainer() {
  }

  public AudioFileContainer(File file) {
    this.file = file;
  }

  public AudioFileContainer(File file, File cover) {
    this.file = file;
    this.coverImg = cover;
  }

  public String getAbsolutePath() {
    return this.file.getAbsolutePath();
  }

  public String getCoverAbsolutePath() {
    // Gives an empty string rather than null when there is no cover.
    if (coverImg == null) {
      return "";
    }
    return this.coverImg.getAbsolutePath();
  }

  /**
   * Builds one indented JSON object by hand. Backslashes in paths become forward slashes first,
   * then each value is escaped as a JSON string. Fields that are null are left out, and
   * "file" is always first, so each later field carries a leading comma.
   */
  public String toJson(){
    StringBuilder str = new StringBuilder();
    str.append("    {\n");
    // replaceAll takes a regex, and "\\\\" in source is the regex \\, which matches one backslash;
    // for example C:\m\a.mp3 becomes C:/m/a.mp3.
    String path = this.file.getAbsolutePath().replaceAll("\\\\", "/");
    str.append("      \"file\": \"" + jsonEncode(path) + "\"\n");
    if (coverImg != null) {
      path = coverImg.getAbsolutePath().replaceAll("\\\\", "/");
      str.append("      ,\"coverArt\": \"" + jsonEncode(path) + "\"\n");
    }
    if (artist != null)
      str.append("      ,\"artist\": \"" + jsonEncode(artist) + "\"\n");
    if (album != null)
      str.append("      ,\"album\": \"" + jsonEncode(album) + "\"\n");
    if (title != null)
      str.append("      ,\"title\": \"" + jsonEncode(title) + "\"\n");
    if (track != null)
      str.append("      ,\"track\": \"" + jsonEncode(track) + "\"\n");
    if (year != null)
      str.append("      ,\"year\": \"" + jsonEncode(year) + "\"\n");
    str.append("    }\n");
    return str.toString();
  }

  /**
   * Escapes as a JSON string does, control characters included, without the surrounding quotes.
   * For example, a"b becomes a\"b.
   */
  private String jsonEncode(String str){
    // quote returns the escaped text wrapped in double quotes, and the substring drops the first
    // and last character.
    String outBuf = JSONObject.quote(str);
    return outBuf.substring(1, outBuf.length() - 1);
  }

  /**
   * Gives null when reading "file" throws, because a container without a file cannot be used;
   * every other key is optional.
   */
  public static AudioFileContainer create(JSONObject json) {
    AudioFileContainer container = new AudioFileContainer();
    String value;
    try {
      value = json.getString("file");
      container.file = new File(value);
    } catch (JSONException ex) {
      Logger.getLogger(AudioFileContainer.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }

    // When getString throws for this key or any later one, the field keeps its null default.
    try {
      value = json.getString("coverArt");
      container.coverImg = new File(value);
    } catch (JSONException ex) {
    }

    try {
      value = json.getString("artist");
      container.artist = value;
    } catch (JSONException ex) {
    }

    try {
      value = json.getString("album");
      container.album = value;
    } catch (JSONException ex) {
    }

    try {
      value = json.getString("title");
      container.title = value;
    } catch (JSONException ex) {
    }

    try {
      value = json.getString("track");
      container.track = value;
    } catch (JSONException ex) {
    }

    try {
      value = json.getString("year");
      container.year = value;
    } catch (JSONException ex) {
    }

    return container;
  }  

  @Override
  public String toString(){
    return this.file.getAbsolutePath();
  }

  @Override
  public int compareTo(AudioFileContainer anotherContainer) {
    // A null argument makes this container sort after it.
    if (anotherContainer == null) return 1;

    if (this.sortType != null) {
      switch (sortType) {
        case FILE:
          // Only names are compared, so a/x.mp3 and b/x.mp3 compare as 0.
          String fileName = this.file.getName();
          String anotherFileName = anotherContainer.file.getName();
          return fileName.compareTo(anotherFileName);
        case ARTIST:
          // When either container lacks the field, control falls through into the next case
          // label, down to YEAR, and then to the container type's order.
          if (this.artist != null && anotherContainer.artist != null)
            return this.artist.compareTo(anotherContainer.artist);
        case ALBUM:
          if (this.album != null && anotherContainer.album != null)
            return this.album.compareTo(anotherContainer.album);
        case TITLE:
          if (this.title != null && anotherContainer.title != null)
            return this.title.compareTo(anotherContainer.title);
        case TRACK:
          if (this.track != null && anotherContainer.track != null) {
            // A track that starts with "0" comes before one that does not, whatever follows; for
            // example "01" precedes " 2", even though a space sorts below '0'.
            if (track.startsWith("0") && !anotherContainer.track.startsWith("0")) return -1;
            if (!track.startsWith("0") && anotherContainer.track.startsWith("0")) return 1;
            return this.track.compareTo(anotherContainer.track);
          }
        case YEAR:
          if (this.year != null && anotherContainer.year != null)
            return this.year.compareTo(anotherContainer.year);
          // Reached when no field in the chain is set on both sides, which hands the decision to
          // containerType.
          break;
      }
    }
    
    // Trace for TRACK when neither track nor title is set on both sides: control falls to ALBUM,
    // compares albums if both are set, and otherwise breaks to the file-name comparison.
    switch (this.containerType) {
      case TRACK:
        // When either container lacks the track and the title, the TRACK case falls through to
        // the album comparison.
        if (this.track != null && anotherContainer.track != null) {
          if (track.startsWith("0") && !anotherContainer.track.startsWith("0")) return -1;
          if (!track.startsWith("0") && anotherContainer.track.startsWith("0")) return 1;
          return this.track.compareTo(anotherContainer.track);
        } else if (this.title != null && anotherContainer.title != null)
          return this.title.compareTo(anotherContainer.title);
      case ALBUM:
        if (this.album != null && anotherContainer.album != null)
          return this.album.compareTo(anotherContainer.album);
        break;
      // The last case, so if artists are missing the code goes straight to file names.
      case ARTIST:
        if (this.artist != null && anotherContainer.artist != null)
          return this.artist.compareTo(anotherContainer.artist);
    }

    // Final tie-breaker for every path that returns nothing earlier.
    String fileName = this.file.getName();
    String anotherFileName = anotherContainer.file.getName();
    return fileName.compareTo(anotherFileName);
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj instanceof AudioFileContainer) == false) return false;

    // Equality follows the ordering rather than the fields, so it depends on this container's
    // sortType and containerType.
    return this.compareTo((AudioFileContainer)obj) == 0;
  }

  @Override
  public int hashCode() {
    return this.file.hashCode();
  }

  /**
   * toString gives the lowercase description, for example "album".
   */
  public enum ContainerType{
    TRACK ("track"),
    ALBUM ("album"),
    ARTIST ("artist");

    String description;
    private ContainerType(String name) {
      description = name;
    }

    @Override
    public String toString() {
      return this.description;
    }
  }

  /**
   * Each value is the entry point of the fall-through chain in compareTo; FILE has no
   * fall-through.
   */
  public enum SortType{
    FILE ("file"),
    ARTIST ("artist"),
    ALBUM ("album"),
    TITLE ("title"),
    TRACK ("track"),
    YEAR ("year");
    String description;
    private SortType(String name) {
      description = name;
    }
  }


}
