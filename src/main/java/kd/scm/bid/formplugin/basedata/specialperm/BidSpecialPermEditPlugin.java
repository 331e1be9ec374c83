package kd.scm.bid.formplugin.basedata.specialperm;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 特权角色编辑插件
 *
 */
public class BidSpecialPermEditPlugin extends AbstractFormPlugin {
}
