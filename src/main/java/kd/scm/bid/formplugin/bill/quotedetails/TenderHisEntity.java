/*
 * Plain holder of one quote-history entry: the supplier, the section name, the quote round and the
 * online detail record it points to.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

/**
 * 报价历史：供应商某一轮次在某标段的报价明细
 */
public class TenderHisEntity {

	private Long supplierId;

	private String sectionName;

	/**
	 * This is a primitive, so an entry whose round was never set reads as 0. The object fields
	 * read as null instead.
	 */
	private int rounds;

	private Long onlineDetailId;

	public Long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public int getRounds() {
		return rounds;
	}

	public void setRounds(int rounds) {
		this.rounds = rounds;
	}

	public Long getOnlineDetailId() {
		return onlineDetailId;
	}

	public void setOnlineDetailId(Long onlineDetailId) {
		this.onlineDetailId = onlineDetailId;
	}
}
