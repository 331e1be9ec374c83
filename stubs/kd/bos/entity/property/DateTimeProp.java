// Stand-in for the host platform's class: a date and time property.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
