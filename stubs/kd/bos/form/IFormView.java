// Stand-in for the host platform's interface: a shown form, as its plug-ins see it.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    void setVisible(Boolean visible, String... keys);

    /** The stand-in shows the model as it is: nothing to refresh. */
    default void updateView(String key) {
    }

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String operateKey);

    /** The form that opened this one, or null. */
    IFormView getParentView();

    IPageCache getPageCache();

    void setEnable(Boolean enable, String... keys);

    /** An entry's fields on one row. */
    void setEnable(Boolean enable, int row, String... keys);

    /** A form this one opened, by its page id; null when there is none. */
    IFormView getView(String pageId);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showFieldTip(FieldTip fieldTip);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, ConfirmTypes.Default, listener);
    }

    /** A confirm no plug-in answers. */
    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(null, message, options, ConfirmTypes.Default, null);
    }

    /** Offers the file at the url to the user. */
    void download(String url);

    void openUrl(String url);

    void invokeOperation(String operateKey, OperateOption option);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, types, listener);
    }

    /** The stand-in shows the model as it is: nothing to refresh. */
    default void updateView() {
    }

    /** The stand-in has no client to run a command in. */
    default void executeClientCommand(String command, Object... args) {
    }

    void setStatus(OperationStatus status);

    void updateControlMetadata(String key, java.util.Map<String, Object> meta);

    String getPageId();

    /** A service of the view: its page cache. */
    @SuppressWarnings("unchecked")
    default <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) getPageCache() : null;
    }

    /** The stand-in has no client to send the form's actions to. */
    default void sendFormAction(IFormView view) {
    }
}
