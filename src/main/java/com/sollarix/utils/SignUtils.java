/*
 * Reads the app's signing certificate and an ID-tagged value stored inside the APK Signing Block
 * of the installed APK. getPackageSign takes the first signer certificate from PackageManager,
 * logs its public-key modulus via parsePublicKey and caches an MD5 hex fingerprint from
 * getFingerPrint in the static keyMD5. getSignatureInfo walks the APK file with raw offset reads:
 * it finds the ZIP end of central directory record, follows its central directory offset back to
 * the signing-block magic, checks that the block's two size fields agree, then scans the ID-value
 * pairs. Multi-byte fields are little-endian, so readReversedData flips their bytes before
 * ByteBuffer decodes them.
 */
package com.sollarix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class SignUtils {

    /**
     * Empty means not yet computed, so a failed lookup leaves it empty and the next getPackageSign
     * call tries again.
     */
    private static String keyMD5 = "";
    /**
     * Magic text that ends an APK Signing Block, found in the 16 bytes just before the central
     * directory.
     */
    private static final String SIGNATURE_MAGIC_NUMBER = "APK Sig Block 42";
    /**
     * Signature of the ZIP end of central directory record, compared after byte reversal.
     */
    private static final int CENTRAL_DIRECTORY_END_SIGN = 0x06054b50;
    /**
     * ID of the signing-block pair whose value getSignatureInfo returns.
     */
    private static final int CHANNEL_KV_ID = 0x00010101;

    /**
     * Digests the bytes with the named algorithm and writes each digest byte as two lowercase hex
     * digits, so MD5 gives 32 characters.
     */
    private static String getFingerPrint(byte[] cert, String type) throws NoSuchAlgorithmException {
        int sig;
        byte[] sign_data = cert;
        MessageDigest localMessageDigest = MessageDigest.getInstance(type);
        localMessageDigest.reset();
        localMessageDigest.update(sign_data);
        byte[] temp = localMessageDigest.digest();
        final StringBuilder signInfo = new StringBuilder();
        for (byte aTemp : temp) {
            // Masking maps the signed byte into 0..255, e.g. -1 becomes 255 and prints as "ff"
            // rather than a negative value.
            sig = aTemp & 0xFF;
            // Single-digit values get a leading zero, e.g. 10 becomes "0a", keeping every byte two
            // characters wide.
            if (Integer.toHexString(sig).length() == 1) {
                signInfo.append("0").append(Integer.toHexString(sig));
            } else {
                signInfo.append(Integer.toHexString(sig));
            }
        }
        return signInfo.toString();
    }

    /**
     * Returns the cached fingerprint when set; otherwise it fingerprints only the first signer and
     * stores the result. Any exception is printed, and the current keyMD5 is returned, which is
     * empty when nothing was computed.
     */
    public static String getPackageSign(Context context) {
        if (!TextUtils.isEmpty(keyMD5)) {
            return keyMD5;
        }
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        try {
            PackageInfo packageInfo;
            android.content.pm.Signature[] signature;
            // Above API 28 the signing-certificate flag and signingInfo are used; older releases
            // read the signatures array.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                signature   = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signature   = packageInfo.signatures;
            }
            if (signature == null || signature.length == 0) {
                return  "";
            }
            SDKLogger.d("SignUtils", "keystore PublicKey: " + parsePublicKey(signature[0].toByteArray()));
            keyMD5 = getFingerPrint(signature[0].toByteArray(), "MD5");
            SDKLogger.d("SignUtils", "keystore MD5: " + keyMD5);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyMD5;
    }

    /**
     * Returns the value of the CHANNEL_KV_ID pair as UTF-8, or null when no scanned pair has that
     * ID; a wrong end-record signature, missing magic or mismatched block sizes throw instead.
     */
    public static String getSignatureInfo(Context context)throws Exception{

        String apk = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = new ZipFile(apk);
        String comment = zipFile.getComment();
        int commentLength;
        if(!TextUtils.isEmpty(comment)) {
            // Counts bytes in the platform default charset, since the offsets below are byte
            // offsets.
            commentLength = comment.getBytes().length;
        }else{
            commentLength = 0;
        }
        zipFile.close();

        File file = new File(apk);
        // start of the end of central directory record (22 bytes plus the zip comment), where its
        // signature is checked
        long commentEnd = file.length() - 22 - commentLength;
        // For a 1000-byte APK without a comment, commentEnd is 978 and these are bytes 978 to 981.
        byte[] centralDirSignByte = readReversedData(file,commentEnd,4);
        ByteBuffer signBuffer = ByteBuffer.wrap(centralDirSignByte);
        // readReversedData reverses the little-endian bytes, so ByteBuffer's big-endian default
        // yields the stored value.
        int centralDirectorySign = signBuffer.getInt();
        if(centralDirectorySign != CENTRAL_DIRECTORY_END_SIGN){
            throw new Exception("zip中央目录结束标记错误!");
        }
        // 4 bytes (uint32) at offset 16: offset of the start of the central directory
        byte[] centralDirOffsetBytes = readReversedData(file,commentEnd + 16,4);
        ByteBuffer entryOffsetBuffer = ByteBuffer.wrap(centralDirOffsetBytes);
        int centralDirOffset = entryOffsetBuffer.getInt();
        byte[] magicBytes = readDataByOffset(file,centralDirOffset-16,16);
        String magic = new String(magicBytes,StandardCharsets.UTF_8);
        if(!TextUtils.equals(magic,SIGNATURE_MAGIC_NUMBER)){
            throw new Exception("非V2签名版本，无参数写入!");
        }
        // Offset of the trailing 8-byte size field, which sits just before the 16-byte magic.
        long v2SignBlockEnd = centralDirOffset - 16 - 8;
        byte[] signBlockInfo = readReversedData(file,v2SignBlockEnd,8);
        ByteBuffer bufferInfo = ByteBuffer.wrap(signBlockInfo);
        // The size counts everything after the leading size field: the pairs, the trailing size
        // field and the magic.
        long signBlockSize = bufferInfo.getLong();
        // Offset of the leading size field, i.e. centralDirOffset - size - 8; with
        // centralDirOffset 5000 and size 1000, v2SignBlockEnd is 4976 and the start is 3992.
        long v2SignBlockStart = v2SignBlockEnd - signBlockSize + 16;
        byte[] finalSignBlockInfo = readReversedData(file,v2SignBlockStart,8);
        bufferInfo = ByteBuffer.wrap(finalSignBlockInfo);
        long finalBlockSize = bufferInfo.getLong();
        // The leading and trailing size fields must match, confirming the computed offsets.
        if(signBlockSize != finalBlockSize){
            throw new Exception("签名块大小不一致, 读取信息错误!");
        }
        // each pair: 8 bytes length, 4 bytes id, then the value
        long pairStart = v2SignBlockStart + 8;
        long pairSize = 0L;
        int idVal = 0;
        // Scans at most five pairs; a pair's length covers its 4-byte ID plus the value, so the
        // value is pairSize - 4 bytes long.
        for(int i = 0;i < 5;i++){
            byte[] pairSizeBuffer = readReversedData(file,pairStart,8);
            pairSize = ByteBuffer.wrap(pairSizeBuffer).getLong();
            byte[] idValBuffer = readReversedData(file,pairStart + 8,4);
            idVal = ByteBuffer.wrap(idValBuffer).getInt();
            if(idVal == CHANNEL_KV_ID){
                // A pair at 4000 with length 36 has its ID at 4008 and a 32-byte value starting at
                // 4012.
                return new String(readDataByOffset(file,pairStart + 8 + 4,(int)(pairSize - 4)),StandardCharsets.UTF_8);
            }
            // The next pair follows this one's 8-byte length field and its pairSize bytes;
            // reaching the trailing size field ends the scan.
            pairStart = pairStart + 8 + pairSize;
            if(pairStart >= v2SignBlockEnd){
                break;
            }
        }
        return null;
    }



    /**
     * Parses the DER certificate and keeps the modulus text from the public key's string form,
     * after removing whitespace and commas and lowercasing.
     */
    private static String parsePublicKey(byte[] signature) {
        String mPubKey = "";
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream in = new ByteArrayInputStream(signature);
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
            mPubKey = cert.getPublicKey().toString();
            mPubKey = subString(mPubKey).replace(",", "").toLowerCase();
            // The +8 skips the seven letters of "modulus" and one following character; text
            // lacking either marker makes substring throw a runtime exception that this catch does
            // not handle.
            mPubKey = mPubKey.substring(mPubKey.indexOf("modulus") + 8, mPubKey.indexOf("publicexponent"));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return mPubKey;
    }

    /**
     * Opens a fresh stream per call, skips to offset and reads dataLength bytes in file order.
     */
    private static byte[] readDataByOffset(File file,long offset, int dataLength) throws Exception {
        InputStream unitStream = new FileInputStream(file);
        unitStream.skip(offset);
        byte[] data = new byte[dataLength];
        unitStream.read(data,0,data.length);
        unitStream.close();
        return data;
    }

    // reads little-endian data and returns it in big-endian byte order
    private static byte[] readReversedData(File file, long offset, int dataLength)throws  Exception{
        InputStream unitStream = new FileInputStream(file);
        unitStream.skip(offset);
        byte[] data = new byte[dataLength];
        unitStream.read(data,0,data.length);
        unitStream.close();
        reverseByteArray(data);
        return data;
    }

    /**
     * Swaps ends inward in place, e.g. {1,2,3,4} becomes {4,3,2,1}; an odd middle byte stays put.
     */
    private static void reverseByteArray(byte[] data){
        int length = data.length;
        for(int i = 0;i < (length / 2);i++){
            byte temp = data[i];
            data[i] = data[length - 1 - i];
            data[length - 1 - i] = temp;
        }
    }

    /**
     * Removes all whitespace; the \s* branch also matches empty spans, and replacing those with
     * nothing changes nothing.
     */
    public static String subString(String str) {
        Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
        Matcher matcher = pattern.matcher(str);
        String temp = matcher.replaceAll("");
        return  temp;
    }
}
