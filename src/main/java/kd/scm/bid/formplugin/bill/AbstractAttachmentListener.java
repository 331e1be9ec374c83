/*
 * Base for upload listeners on a form's attachment panel. It keeps the owning plugin, its data
 * model and its view so subclasses can act on the form.
 */
package kd.scm.bid.formplugin.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件面板监听：持有所在表单的插件、视图和数据模型，子类处理附件的删除
 */
public abstract class AbstractAttachmentListener implements UploadListener {

    protected AbstractFormPlugin plugin;

    protected IDataModel dataModel;

    protected IFormView view;

    public AbstractAttachmentListener(AbstractFormPlugin plugin, IDataModel dataModel) {
        this.plugin = plugin;
        this.dataModel = dataModel;
        // The view is taken from the plugin once, at construction, so the plugin's view must
        // already exist when the listener is created.
        this.view = plugin.getView();
    }
}
