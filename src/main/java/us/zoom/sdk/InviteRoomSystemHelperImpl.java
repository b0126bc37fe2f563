/*
 * Package-private implementation of InviteRoomSystemHelper, which declares no methods.
 */
package us.zoom.sdk;

class InviteRoomSystemHelperImpl implements InviteRoomSystemHelper {
}
