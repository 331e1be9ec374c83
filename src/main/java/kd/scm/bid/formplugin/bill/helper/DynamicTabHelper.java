/*
 * Splits the suppliers of one bid section in a bid decision by their isrecommended flag. Both
 * methods scan every section of the decision whose id matches sectionId as text, then walk its
 * supplier entries in order. They keep the first entry per supplier id. They return an empty list
 * when the decision is null or no entry matches.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

public class DynamicTabHelper {
    @SdkDeprecated
    public static List<DynamicObject> listUnRecommendedSuppliers(Object sectionId, DynamicObject bidDecision) {
        List<DynamicObject> listSuppliers = new ArrayList<>();
        if (bidDecision != null) {
            DynamicObjectCollection bidSectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
            Set<Long> supplierSet = new HashSet<>();
            for (DynamicObject bidSectionItem : bidSectionColl) {

                // Ids are compared as strings, so a sectionId of Long 5 matches a section id of 5
                // held in any numeric type.
                if (sectionId.toString().equals(bidSectionItem.get("id").toString())) {
                    DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) bidSectionItem.get("supplierentry");
                    for (int i = 0; i < supplierEntryColl.size(); i++) {
                        DynamicObject supplierentry = supplierEntryColl.get(i);
                        DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                        // Unboxing cast, so the entry must hold a Boolean here.
                        boolean isrecommended = (boolean) supplierentry.get("isrecommended");
                        // supplierSet spans all matching sections, so a supplier listed twice is
                        // returned once, at its first unrecommended entry.
                        if (!supplierSet.contains(supplier.getLong("id")) && !isrecommended) {
                            listSuppliers.add(supplier);
                            supplierSet.add(supplier.getLong("id"));
                        }
                    }
                }
            }

        }
        return listSuppliers;
    }

    @SdkDeprecated
    public static List<DynamicObject> listRecommendedSuppliers(Object sectionId, DynamicObject bidDecision) {
        List<DynamicObject> listSuppliers = new ArrayList<>();
        if (bidDecision != null) {
            DynamicObjectCollection bidSectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
            Set<Long> supplierSet = new HashSet<>();
            for (DynamicObject bidSectionItem : bidSectionColl) {

                if (sectionId.toString().equals(bidSectionItem.get("id").toString())) {
                    DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) bidSectionItem.get("supplierentry");
                    for (int i = 0; i < supplierEntryColl.size(); i++) {
                        DynamicObject supplierentry = supplierEntryColl.get(i);
                        DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                        boolean isrecommended = (boolean) supplierentry.get("isrecommended");
                        // Mirror of the unrecommended filter: only entries flagged recommended are
                        // kept, deduplicated by supplier id in first-seen order.
                        if (!supplierSet.contains(supplier.getLong("id")) && isrecommended) {
                            listSuppliers.add(supplier);
                            supplierSet.add(supplier.getLong("id"));
                        }
                    }
                }
            }

        }
        return listSuppliers;
    }

}
