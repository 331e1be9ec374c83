// Stand-in for the host platform's interface: a shown form, as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String operateKey);
}
