package net.meltetro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 193;
  public static final String VERSION_NAME = "1.0.193(1)";
  public static final String crypto_wallet_chatroom_display_name = "Wallet Notifications";
  public static final String crypto_wallet_chatroom_jid = "wallet-notifications@chat.example";
  public static final String conference_host = "muc.chat.example";
  public static final String live_chat_host = "support.chat.example";
  public static final String marketplace_host = "shop.chat.example";
  public static final String host = "chat.example";
  public static final String port = "5222";
  public static final String domain_host = "vendor.example";
  public static final String domain = "https://chat.example:5283";
  public static final String domain_secondary = "https://chat.example:5281";
  public static final String tnc_url = "https://chat.example/tnc.php";
  public static final String download_url = "https://vendor.example/dl.php";
  public static final String crypto_url = "https://coins-gateway.example/relay.php";
  public static final String crypto_host = "coins.chat.example";
}
