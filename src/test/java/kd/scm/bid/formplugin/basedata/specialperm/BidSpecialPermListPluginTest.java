/*
 * Checks the role import on the special-permission list. setUp seeds four roles and two permission
 * records; three roles share one group and one is in another group. Only the record with entity
 * type bid_special_perm is listed. Importing takes three steps: the operation asks for
 * confirmation, a Yes opens a role picker, and the rows returned from the picker become permission
 * records. When too many rows come back, a notification is shown instead. The shown helper renders
 * each list row as its name and enable value.
 */
package kd.scm.bid.formplugin.basedata.specialperm;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidSpecialPermListPluginTest {

    private static final String GROUP = "0M4H737GQUEF";
    private static final String REMARK = "该角色可查看招标管理授权组织下所有招标业务。";

    private ListView list;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        record("perm_role", "id", "R1", "number", "r1", "name", "Buyer", "group", GROUP, "enable", "1");
        record("perm_role", "id", "R2", "number", "r2", "name", "Auditor", "group", GROUP, "enable", "0");
        // This role is enabled and in the group, yet the import test's picker offers only R1 and
        // R2, so it is left out.
        record("perm_role", "id", "/V6OAY0JH+8R", "number", "admin", "name", "Admin", "group", GROUP, "enable", "1");
        record("perm_role", "id", "R9", "number", "r9", "name", "Other", "group", "OTHER", "enable", "1");
        // Stored with enable "0", but listed as "Old 1", so the list takes the enable value from
        // role R1 rather than from this record.
        record("bid_special_perm", "permroleid", "R1", "name", "Old", "enable", "0", "entitytypeid", "bid_special_perm");
        // This record has another entitytypeid, so it is never listed, but it still counts among
        // the three records loaded after the import.
        record("bid_special_perm", "permroleid", "R9", "name", "Rebm", "entitytypeid", "rebm_special_perm");
        list = open(ShowFormHelper.createShowListForm("bid_special_perm", false));
    }

    @Test
    void importedRolesAreUpsertedAndListedWithLiveEnable() {
        assertEquals(Arrays.asList("Old 1"), shown());

        list.invokeOperation("importrole");
        assertNotNull(list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        ListView picker = list.getShownForm();
        List<String> offered = picker.getRows().stream().map(row -> row.getString("id")).collect(Collectors.toList());
        // R2 is offered even though it is disabled, while R9 from the other group is not.
        assertEquals(Arrays.asList("R1", "R2"), offered);

        picker.returnDataToParent(selection("R1", "R2"));
        picker.close();
        assertEquals("引入成功。", list.getNotifications().get(0));
        // R1's existing record is updated in place and renamed Buyer, and R2 gets a new record, so
        // the store holds 2 listed plus 1 unlisted, which makes 3.
        assertEquals(Arrays.asList("Buyer 1", "Auditor 0"), shown());
        assertEquals(REMARK, list.getRows().get(1).getString("remark"));
        assertEquals(3, BusinessDataServiceHelper.load("bid_special_perm", "id", new QFilter[0]).length);
    }

    @Test
    void moreThan200RolesImportNothing() {
        list.invokeOperation("importrole");
        list.answerConfirm(MessageBoxResult.Yes);
        ListView picker = list.getShownForm();
        // 201 entries is one over the 200 limit, so nothing is written and the list still shows
        // only "Old 1".
        String[] roles = new String[201];
        Arrays.fill(roles, "R2");
        picker.returnDataToParent(selection(roles));
        picker.close();
        assertEquals("一次性引入不能超过200条数据。", list.getNotifications().get(0));
        assertEquals(Arrays.asList("Old 1"), shown());
    }

    @Test
    void cancellingTheConfirmOpensNoPicker() {
        list.invokeOperation("importrole");
        list.answerConfirm(MessageBoxResult.Cancel);
        assertNull(list.getShownForm());
    }

    private List<String> shown() {
        return list.getRows().stream().map(row -> row.getString("name") + " " + row.getString("enable"))
                .collect(Collectors.toList());
    }

    /**
     * Wraps each id as a selected row and keeps duplicates, so the limit test can send the same
     * role 201 times.
     */
    private static ListSelectedRowCollection selection(String... roleIds) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String roleId : roleIds) {
            rows.add(new ListSelectedRow(roleId));
        }
        return rows;
    }
}
