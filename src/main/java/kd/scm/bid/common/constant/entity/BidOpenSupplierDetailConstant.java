package kd.scm.bid.common.constant.entity;

import java.util.Arrays;

/**
 * 开标供应商明细与项目流程的字段常量
 */
public class BidOpenSupplierDetailConstant {

    /**
     * The process map's node keys, each with its panel "panel4" + key: project, shortlist, bid documents,
     * base price, publish, clarification meeting, Q&A, opening, evaluation, award, negotiation.
     */
    public static String[] bidProjectProcessKeys() {
        // The order is the process map's node order. Each call returns a new array, so callers may
        // change it.
        return new String[]{"zblx", "gfrw", "bsbz", "bdbz", "fb", "zbjd", "dy", "kb", "pb", "db", "swtp"};
    }

    /** The fields of a bid opening's quote row (supplierdetail) shown in the supplier's quote detail. */
    public static String[] moreFieldKeys() {
        // The first five keys equal lessFieldKeys in the same order.
        return new String[]{"purentrycontent", "purentryproject", "materialid", "materialdes", "qty", "bd_taxrate", "taxrate",
                "costrate", "inclutaxprice", "inclutaxamount", "taxamount", "excepttaxamount"};
    }

    /** moreFieldKeys with the bill of quantities and resource item fields of rebm. */
    public static String[] rebmMoreFieldKeys() {
        // The result has 12 + 3 = 15 keys, with the rebm fields last.
        return concat(moreFieldKeys(), "listnumber", "listname", "resourceitem");
    }

    /** The fields of a project's purchase row (projectentry) copied while the supplier has no quote rows yet. */
    public static String[] lessFieldKeys() {
        return new String[]{"purentrycontent", "purentryproject", "materialid", "materialdes", "qty"};
    }

    /** lessFieldKeys with the bill of quantities and resource item fields of rebm. */
    public static String[] rebmLessFieldKeys() {
        // The result has 5 + 3 = 8 keys, with the rebm fields last.
        return concat(lessFieldKeys(), "listnumber", "listname", "resourceitem");
    }

    private static String[] concat(String[] keys, String... more) {
        // copyOf pads the array with nulls up to the new length, and arraycopy fills that tail.
        // With 5 keys and 3 more, it fills slots 5 to 7.
        String[] all = Arrays.copyOf(keys, keys.length + more.length);
        System.arraycopy(more, 0, all, keys.length, more.length);
        return all;
    }
}
