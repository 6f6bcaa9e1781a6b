package ly.warp.sdk.io.models;

/**
 * The user's pacing details; the SDK only reports that they loaded.
 */
public class PacingDetails {
}
