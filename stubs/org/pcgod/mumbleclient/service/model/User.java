// Stand-in for org.pcgod.mumbleclient.service.model.User of the Mumble Android client (voice
// client, not served by any repository). The app only passes it through its observer callbacks.
package org.pcgod.mumbleclient.service.model;

public class User {
}
