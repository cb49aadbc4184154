package com.lorrelix.kriyo.interfaces;

import com.lorrelix.kriyo.models.Details;

/** A child was tapped in the favourite-child list. */
public interface OnFavChildSelListener {
    void onFavSelected(Details details);
}
