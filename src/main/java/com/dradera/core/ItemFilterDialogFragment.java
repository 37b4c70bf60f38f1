package com.dradera.core;

public class ItemFilterDialogFragment extends androidx.fragment.app.DialogFragment {
}
