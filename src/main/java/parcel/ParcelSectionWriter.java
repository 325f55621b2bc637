/*
 * Writes and walks keyed sections in an Android Parcel, where each section starts with an int
 * length and then an int key. beginSection records each section's start offset and fills in the
 * previous section's length once the next one begins. seekKey starts at position and jumps from
 * header to header by the stored lengths until it finds the wanted key or one that sorts past it.
 * slice makes a child over the same parcel that shares the three pools and has a longer prefix.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.CacheMap;
import text.TextUtil;

public final class ParcelSectionWriter extends SectionedParcel {
  public final Parcel parcel;
  public final String prefix;
  public final SparseIntArray sectionOffsets;
  public final int start;
  public final int end;
  public int position;
  public int sectionKey;
  public int currentKey;

  /**
   * Covers the parcel from its current data position to its data size, with an empty prefix and
   * three new pools.
   */
  public ParcelSectionWriter(Parcel parcel) {
    this(parcel,
      parcel.dataPosition(),
      parcel.dataSize(),
      "",
      new CacheMap(0),
      new CacheMap(0),
      new CacheMap(0));
  }

  public ParcelSectionWriter(Parcel parcel,
                      int start,
                      int end,
                      String prefix,
                      CacheMap readWriteHelper,
                      CacheMap stringBuilderPool,
                      CacheMap initFactoryPool) {
    super(readWriteHelper, stringBuilderPool, initFactoryPool);
    this.sectionOffsets = new SparseIntArray();
    this.sectionKey = -1;
    this.currentKey = -1;
    this.parcel = parcel;
    this.start = start;
    this.end = end;
    this.position = this.start;
    this.prefix = prefix;
  }

  @Override
  public final ParcelSectionWriter slice() {
    int start = this.parcel.dataPosition();
    // A writer that has not moved passes its own end to the child; otherwise the child ends at
    // this writer's read position.
    int end = this.position == this.start ? this.end : this.position;
    // Appends two spaces to the prefix, so each nested slice is indented one step further.
    String sliceName = TextUtil.appendAll(new StringBuilder(), this.prefix, "  ");
    return new ParcelSectionWriter(this.parcel,
      start,
      end,
      sliceName,
      this.readWriteHelper,
      this.stringBuilderPool,
      this.initFactoryPool);
  }

  // Skips ahead section by section (length, key) until the given key is reached or passed.
  @Override
  public final boolean seekKey(int court) {
    while (true) {
      if (this.position < this.end) {
        if (this.currentKey == court) {
          return true;
        }
        // Keys are compared as decimal strings, not as numbers: seeking 9 while currentKey is 10
        // keeps scanning, because "10" sorts before "9".
        if (String.valueOf(this.currentKey).compareTo(String.valueOf(court)) > 0) {
          return false;
        }
        int pos = this.position;
        Parcel parcel = this.parcel;
        parcel.setDataPosition(pos);
        // The stored length counts from the start of the header, so adding it to position lands on
        // the next header.
        int i = parcel.readInt();
        int i2 = parcel.readInt();
        this.currentKey = i2;
        this.position += i;
      } else {
        break;
      }
    }
    // Once end is reached, the result is true only if the last header read carried the wanted key.
    return this.currentKey == court;
  }

  // Back-patches the length of the previous section, then writes a new header with a placeholder length.
  @Override
  public final void beginSection(int court) {
    int i = this.sectionKey;
    SparseIntArray offsets = this.sectionOffsets;
    Parcel parcel = this.parcel;

    // A sectionKey of -1 means no section has been opened yet, so there is no length to fill in.
    if (i >= 0) {
      int startPos = offsets.get(i);
      int currentPos = parcel.dataPosition();
      parcel.setDataPosition(startPos);
      // For example, a header at offset 100 with the data position now at 140 gets the length 40.
      parcel.writeInt(currentPos - startPos);
      parcel.setDataPosition(currentPos);
    }

    this.sectionKey = court;
    offsets.put(court, parcel.dataPosition());
    // The zero is a placeholder that the next beginSection overwrites with the real length.
    parcel.writeInt(0);
    parcel.writeInt(court);
  }
}
