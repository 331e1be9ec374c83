// Stand-in for the host platform's class: the editor of a date-time field.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
