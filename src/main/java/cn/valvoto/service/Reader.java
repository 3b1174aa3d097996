/*
 * Holds one reader identifier string behind a plain setter and getter.
 */
package cn.valvoto.service;

public class Reader {

    String readerid;

    public void setReaderID(String readerid){
        this.readerid = readerid;
    }

    public String getReaderID(){
        return readerid;
    }

}
