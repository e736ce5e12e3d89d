/*
 * Defines update categories as single bits that combine into an int mask. ALL_ATTRIBUTE_UPDATES
 * groups the five shared-attribute bits, and the static block builds the largest masks allowed for
 * admin and non-admin clients.
 */
package net.teldator.union.core;

public enum UpdateLevel {

  ROOM_MESSAGES(0x001),
  ROOM_SHARED_ATTRIBUTES(0x002),
  OCCUPANT_COUNT(0x004),
  OBSERVER_COUNT(0x008),
  OCCUPANT_LIST(0x010),
  OBSERVER_LIST(0x020),
  OCCUPANT_SHARED_ROOM_ATTRIBUTES(0x040),
  OBSERVER_SHARED_ROOM_ATTRIBUTES(0x080),
  OCCUPANT_SHARED_GLOBAL_ATTRIBUTES(0x100),
  OBSERVER_SHARED_GLOBAL_ATTRIBUTES(0x200),
  OCCUPANT_LOGIN_LOGOFF(0x400),
  OBSERVER_LOGIN_LOGOFF(0x800),
  ALL_ROOM_ATTRIBUTES(0x1000);
  
  public int bit;
  public static int NON_ADMIN_MAX_UPDATE_LEVEL = 0;
  public static int ADMIN_MAX_UPDATE_LEVEL = 0;
  /**
   * Runs after the constants exist, giving 0x002|0x040|0x080|0x100|0x200 = 0x3C2.
   */
  public static int ALL_ATTRIBUTE_UPDATES = ROOM_SHARED_ATTRIBUTES.bit |
                                            OCCUPANT_SHARED_ROOM_ATTRIBUTES.bit | 
                                            OBSERVER_SHARED_ROOM_ATTRIBUTES.bit | 
                                            OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit |
                                            OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit;
  
  UpdateLevel(int bit) {
    this.bit = bit;
  }
  
  /**
   * True when the mask has any shared-attribute bit; for example 0x041 & 0x3C2 = 0x040, so true.
   */
  public static boolean isAnyAttributeUpdate(int updateCategory) {
    return (updateCategory & ALL_ATTRIBUTE_UPDATES) != 0;
  }
  
  // Initialize MAX_UPDATE_LEVEL from defined enum constants.
  static {
    UpdateLevel vals[] = UpdateLevel.values();
    for(int i = 0; i < vals.length; i++) {
      // ORing all thirteen bits gives 0x1FFF for both masks; the XOR below then clears 0x1000 from
      // the non-admin mask, leaving 0xFFF, which works only because that bit was just set.
      NON_ADMIN_MAX_UPDATE_LEVEL |= vals[i].bit;
      ADMIN_MAX_UPDATE_LEVEL |= vals[i].bit;
    }
    // Turn off all-attribute updates for non-admin client.
    NON_ADMIN_MAX_UPDATE_LEVEL ^= ALL_ROOM_ATTRIBUTES.bit;
  }
}
