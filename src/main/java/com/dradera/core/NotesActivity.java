package com.dradera.core;

public class NotesActivity extends android.app.Activity {
}
