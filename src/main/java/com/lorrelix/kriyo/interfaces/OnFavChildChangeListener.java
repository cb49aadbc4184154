package com.lorrelix.kriyo.interfaces;

/** The host hears that the favourite child changed; the new favourite's id is already stored. */
public interface OnFavChildChangeListener {
    void onFavSchChnaged(String favChildId);
}
