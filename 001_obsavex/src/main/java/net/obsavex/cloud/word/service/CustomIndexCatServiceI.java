/*
 * Service for StkCustomIndexCat records with one extra query, getBesidesIndexCat, that takes a
 * category id and returns a list.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.StkCustomIndexCat;

public interface CustomIndexCatServiceI extends BaseServiceI<StkCustomIndexCat> {

    List<StkCustomIndexCat> getBesidesIndexCat(String indexCatId);
}
