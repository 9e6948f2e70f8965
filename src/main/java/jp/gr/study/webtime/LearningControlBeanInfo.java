/*
 * Bean information for the LearningControl applet; the defaults of SimpleBeanInfo.
 */
package jp.gr.study.webtime;

import java.beans.SimpleBeanInfo;

public class LearningControlBeanInfo extends SimpleBeanInfo {
}
