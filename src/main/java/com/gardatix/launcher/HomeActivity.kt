package com.gardatix.launcher

import android.app.Activity

/** The HOME activity that Policies locks in as the persistent launcher. */
class HomeActivity : Activity()
