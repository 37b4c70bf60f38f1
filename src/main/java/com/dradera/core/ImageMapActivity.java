package com.dradera.core;

public class ImageMapActivity extends android.app.Activity {
}
