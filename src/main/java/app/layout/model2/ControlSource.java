/*
 * Layout element whose control configuration can be read and replaced.
 */
package app.layout.model2;

public interface ControlSource extends LayoutElement {
   void setControl(Configuration2 control);

   Configuration2 getControl();
}
