/*
 * Maps each bill source type to a name and a numeric code string; the codes do not follow
 * declaration order, so AUTO is "2" though it is listed after GLIMPT.
 */
package kd.fi.arapcommon.enums;

public  enum BillSrcTypeEnum {

    MANUAL("manual","0"),
    IMPORT("import","1"),
    GLIMPT("glimpt","3"),
    AUTO("auto","2"),
    PARAM("param","8"),
    VERIFY("verify","9")
   ;


    private String name;
    private String value;

    BillSrcTypeEnum(String name , String value)
    {
        this.name = name;
        this.value = value;
    }

    public  String  getName()
    {
        return name;
    }


    public  String  getValue()
    {
        return value;
    }

}
