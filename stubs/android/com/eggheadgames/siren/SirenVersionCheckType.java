// Small stand-in for the Siren library (com.eggheadgames:siren), which is not served here.
package com.eggheadgames.siren;

/** How often Siren checks; this stand-in offers only the check on every call. */
public enum SirenVersionCheckType {
    IMMEDIATELY
}
