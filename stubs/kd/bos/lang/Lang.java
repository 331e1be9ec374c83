// Stand-in for the host platform's enum: the languages a user works in.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US
}
