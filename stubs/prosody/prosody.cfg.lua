-- Test stand-in for the app's XMPP server: Debian's prosody, run in the foreground by
-- net.meltetro.stubs.Hosts (stubs/server) for the tests. The harness passes the data directory
-- in the environment variable STUBS_PROSODY_DATA; accounts are made by the backend stand-in
-- with `prosodyctl --config stubs/prosody/prosody.cfg.lua register <user> chat.example <password>`.

-- CI and the developers' machines run as root; prosody refuses that unless told.
run_as_root = true
data_path = ENV_STUBS_PROSODY_DATA
log = { { levels = { min = "info" }, to = "console" } }

-- Only on this machine, only client connections.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }

modules_enabled = {
    "roster";        -- contacts and subscriptions
    "saslauth";      -- login
    "tls";           -- STARTTLS on c2s
    "disco";         -- service discovery
    "vcard_legacy";  -- vcard-temp (nickname and photo), kept in PEP
    "private";       -- private XML storage
    "ping";          -- XEP-0199, Smack's PingManager
    "offline";       -- messages to users who are not connected
    "posix";         -- needed for run_as_root on POSIX
}

authentication = "internal_hashed"
storage = "internal"
allow_registration = false

c2s_require_encryption = true
certificates = "."
-- Certificate and key for every host name in stubs/hosts (exported from stubs/keystore.p12).
ssl = {
    certificate = "chat.example.crt";
    key = "chat.example.key";
}

-- Chat attachments (XEP-0363): the app asks for an upload slot, PUTs the encrypted file and sends
-- its URL. Served over HTTPS on chat.example:5443 only (5280/5281 are not prosody's here).
http_ports = { }
https_ports = { 5443 }
https_interfaces = { "127.0.0.1" }

VirtualHost "chat.example"

Component "muc.chat.example" "muc"
    restrict_room_creation = "local"
    -- a group's name and photo are kept in its room's vCard, which the owner sets (Debian's
    -- prosody-modules; prosody finds it in its plugin directory, /usr/lib/prosody/modules)
    modules_enabled = { "vcard_muc" }

-- Live chat rooms (the app's BuildConfig.live_chat_host): a visitor and the staff of the
-- department join the room; a room is usable as soon as it is made.
Component "support.chat.example" "muc"
    restrict_room_creation = "local"
    muc_room_locking = false

-- Marketplace order chats (the app's BuildConfig.marketplace_host): the backend makes a room
-- for each order, named by the order number, with the buyer and the seller as members.
Component "shop.chat.example" "muc"
    restrict_room_creation = "local"

Component "upload.chat.example" "http_file_share"
    http_host = "chat.example"
    http_external_url = "https://chat.example:5443/"
    -- photos the test host saves run to about 10 MiB (prosody's default limit)
    http_file_share_size_limit = 64*1024*1024
