// Stand-in for the credentials library's hidden activity, which the sign-in flows start.
package androidx.credentials.playservices.controllers.identityauth

import android.app.Activity

class HiddenActivity : Activity()
