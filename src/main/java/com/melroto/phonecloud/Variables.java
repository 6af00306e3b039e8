/*
 * Static settings read by the other classes to build web-service URLs, FTP connections and account
 * folder paths.
 */
package com.melroto.phonecloud;

public class Variables {


    /** Login Details **/
    public static String myDomain_http = "http://service.example";
    /**
     * Joined with myPHPDir and a script name to form each request URL, e.g. base +
     * "/apps/PhoneCloud/php/userLogin.php".
     */
    public static String myDomain_https = "https://service.example";
    public static String myPHPDir = "/apps/PhoneCloud/php";

    public static String myFTP_Server = "ftp.service.example";
    public static String myFTP_Username = "YOUR_FTP_USERNAME";
    public static String myFTP_Password = "YOUR_FTP_PASSWORD";


    public static String myDB_Server = "https://service.example";
    public static String myDB_Username = "YOUR_DB_USERNAME";
    public static String myDB_Password = "YOUR_DB_PASSWORD";
    public static String myDB_Database = "YOUR_DB_NAME";



    /**
     * Prefixed to myAccounts when UserRegister builds each account's folder paths on the FTP
     * server.
     */
    public static String public_html = "/public_html";
    //myAccounts used in userRegister.class
    public static String myAccounts = "/apps/PhoneCloud/accounts";
    public static String myDocs = "/apps/PhoneCloud/docs";

}
