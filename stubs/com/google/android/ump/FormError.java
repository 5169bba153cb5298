/* Stand-in for the User Messaging Platform's form error; the stand-in's forms never fail. */
package com.google.android.ump;

public final class FormError {}
