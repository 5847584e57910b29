-- Base schema of the desktop database (PostgreSQL).
-- Hibernate maps these tables with its default naming: a camelCase field without @Column becomes
-- one lower-case word (fromDate -> fromdate). Server-fed tables are keyed by the server's sid;
-- local tables by a generated id. Later changes go to V2 and up.

-- ===================== server-side tables (key = sid, supplied by the server) =====================
CREATE TABLE t_currency (
    sid         bigint PRIMARY KEY,
    created     timestamp,
    updated     timestamp,
    status      integer,
    code        varchar(255),
    description varchar(255),
    current     boolean,
    front       boolean
);

CREATE TABLE t_currency_rate (
    sid               bigint PRIMARY KEY,
    created           timestamp,
    updated           timestamp,
    status            integer,
    from_currency_sid bigint NOT NULL,
    to_currency_sid   bigint NOT NULL,
    rate              numeric NOT NULL,
    date              timestamp NOT NULL
);

CREATE TABLE t_unit (
    sid     bigint PRIMARY KEY,
    created timestamp,
    updated timestamp,
    status  integer,
    name    varchar(255),
    symbol  varchar(255)
);

CREATE TABLE t_segment (
    sid     bigint PRIMARY KEY,
    created timestamp,
    updated timestamp,
    status  integer,
    name    varchar(255)
);

CREATE TABLE t_product_group (
    sid        bigint PRIMARY KEY,
    created    timestamp,
    updated    timestamp,
    status     integer,
    name       varchar(255),
    parent_sid bigint,
    info       varchar(255)
);

CREATE TABLE t_product (
    sid                      bigint PRIMARY KEY,
    created                  timestamp,
    updated                  timestamp,
    status                   integer,
    name                     varchar(255),
    group_sid                bigint,
    base_unit_sid            bigint,
    alternate_unit_sid       bigint,
    base_unit_val            numeric,
    alternate_unit_val       numeric,
    access_to_return_product varchar(255),
    restriction_period       integer,
    segment_sid              bigint
);

CREATE TABLE t_product_rate (
    sid              bigint PRIMARY KEY,
    created          timestamp,
    updated          timestamp,
    status           integer,
    date             timestamp,
    product_sid      bigint,
    rate             numeric,
    currency_sid     bigint NOT NULL,
    alt_currency_sid bigint NOT NULL
);

CREATE TABLE t_product_discount (
    sid                 bigint PRIMARY KEY,
    created             timestamp,
    updated             timestamp,
    status              integer,
    fromdate            timestamp,
    todate              timestamp,
    product_sid         bigint,
    discountpercentages numeric
);

CREATE TABLE t_price_discount (
    sid            bigint PRIMARY KEY,
    created        timestamp,
    updated        timestamp,
    status         integer,
    fromdate       timestamp,
    todate         timestamp,
    product_sid    bigint,
    price_discount numeric
);

CREATE TABLE t_region (
    sid        bigint PRIMARY KEY,
    created    timestamp,
    updated    timestamp,
    status     integer,
    name       varchar(255),
    parent_sid bigint,
    type       integer
);

CREATE TABLE t_series (
    sid        bigint PRIMARY KEY,
    created    timestamp,
    updated    timestamp,
    status     integer,
    name       varchar(255),
    parent_sid bigint
);

CREATE TABLE t_dealer (
    sid                      bigint PRIMARY KEY,
    created                  timestamp,
    updated                  timestamp,
    status                   integer,
    name                     varchar(255),
    dealer_code              varchar(255),
    currency_sid             bigint,
    blocked                  boolean NOT NULL DEFAULT false,
    blockedissend            boolean NOT NULL DEFAULT false,
    syncing                  boolean NOT NULL DEFAULT false,
    syncing_terminal_sid     bigint,
    syncing_date             timestamp,
    limitunsynced            integer NOT NULL DEFAULT 50,
    appversion               varchar(255),
    access_to_return_product varchar(255),
    last_synced_date         timestamp
);

CREATE TABLE t_dealer_segment_percent (
    sid         bigint PRIMARY KEY,
    created     timestamp,
    updated     timestamp,
    status      integer,
    dealer_sid  bigint,
    segment_sid bigint,
    date        timestamp,
    percent     numeric
);

CREATE TABLE t_dealer_setting (
    sid          bigint PRIMARY KEY,
    created      timestamp,
    updated      timestamp,
    status       integer,
    dealer_sid   bigint NOT NULL,
    setting_type varchar(255),
    value        jsonb,
    cvalue       jsonb
);

CREATE TABLE t_terminal (
    sid              bigint PRIMARY KEY,
    created          timestamp,
    updated          timestamp,
    status           integer,
    code             varchar(255),
    dealer_sid       bigint,
    device_name      varchar(255),
    version_code     varchar(255),
    server_computer  boolean DEFAULT false,
    thermal_printer  varchar(255),
    standard_printer varchar(255),
    code_v2          varchar(255)
);

-- ===================== client-side tables (key = local id, generated) =====================
CREATE TABLE dealer_role (
    id                             bigserial PRIMARY KEY,
    created                        timestamp,
    updated                        timestamp,
    status                         integer,
    server_id                      integer,
    synced                         boolean NOT NULL DEFAULT false,
    not_synced                     boolean DEFAULT true,
    has_synced                     boolean DEFAULT false,
    name                           varchar(255),
    info                           varchar(255),
    access_to_change_data          boolean,
    access_to_change_data_with_day integer,
    permissions                    text,
    type                           integer DEFAULT 1
);

CREATE TABLE dealer_user (
    id              bigserial PRIMARY KEY,
    created         timestamp,
    updated         timestamp,
    status          integer,
    server_id       integer,
    synced          boolean NOT NULL DEFAULT false,
    not_synced      boolean DEFAULT true,
    has_synced      boolean DEFAULT false,
    name            varchar(255),
    login           varchar(255) UNIQUE,
    pass            varchar(255),
    info            varchar(255),
    created_user_id bigint,
    updated_user_id bigint
);

-- no "id" column here: CopyService.exportDealerUser relies on an unqualified "id" resolving to dealer_user.id
CREATE TABLE dealer_user_role (
    dealer_user_id bigint NOT NULL,
    dealer_role_id bigint NOT NULL,
    PRIMARY KEY (dealer_user_id, dealer_role_id)
);

CREATE TABLE dealer_client (
    id                      bigserial PRIMARY KEY,
    created                 timestamp,
    updated                 timestamp,
    status                  integer,
    server_id               integer,
    synced                  boolean NOT NULL DEFAULT false,
    not_synced              boolean DEFAULT true,
    has_synced              boolean DEFAULT false,
    printable_name          varchar(255),
    first_name              varchar(255),
    last_name               varchar(255),
    patronymic              varchar(255),
    passport_series         varchar(255),
    passport_number         varchar(255),
    birthday                timestamp,
    phone                   varchar(255),
    info                    varchar(255),
    region_sid              bigint,
    series_sids             text,
    opening_balance         numeric(19,4),
    account_type            integer,
    type                    integer,
    discount_card           varchar(255),
    currency_sid            bigint NOT NULL,
    currency_val            numeric NOT NULL,
    alt_currency_sid        bigint NOT NULL,
    alt_currency_val        numeric NOT NULL,
    created_user_id         bigint,
    updated_user_id         bigint,
    checked_type            integer,
    company_name            varchar(255),
    branch                  boolean NOT NULL DEFAULT false,
    debt_limit              jsonb,
    debt_limit_currency_sid bigint            -- not mapped; read only by DealerClientService.getDealerClientDebt
);

CREATE TABLE invoice (
    id                bigserial PRIMARY KEY,
    created           timestamp,
    updated           timestamp,
    status            integer,
    server_id         integer,
    synced            boolean NOT NULL DEFAULT false,
    not_synced        boolean DEFAULT true,
    has_synced        boolean DEFAULT false,
    date              timestamp,
    type              integer,
    client_id         bigint,
    discount_card     varchar(255),
    checked           boolean NOT NULL DEFAULT false,
    created_user_id   bigint,
    updated_user_id   bigint,
    info              text,
    organization_type integer,
    process_status    varchar(255)
);

-- no "date" column here: an HQL "order by date" (ReportClientService.discountHistory) relies on it being unique to invoice
CREATE TABLE invoice_item (
    id                    bigserial PRIMARY KEY,
    created               timestamp,
    updated               timestamp,
    status                integer,
    server_id             integer,
    synced                boolean NOT NULL DEFAULT false,
    not_synced            boolean DEFAULT true,
    has_synced            boolean DEFAULT false,
    invoice_id            bigint,
    product_sid           bigint,
    qty                   numeric,
    alt_qty               numeric,
    actual_qty            numeric,
    rate                  numeric(19,4),
    amount                numeric(19,4),
    income                numeric(19,4),
    action_type           smallint NOT NULL DEFAULT 0,
    currency_sid          bigint NOT NULL,
    currency_val          numeric(19,4) NOT NULL,
    alt_currency_sid      bigint NOT NULL,
    alt_currency_val      numeric(19,4) NOT NULL,
    bind_id               bigint,
    last_bind             boolean NOT NULL DEFAULT false,
    created_user_id       bigint,
    updated_user_id       bigint,
    discount_percent      numeric,
    discount_amount       numeric(19,4),
    price_discount        numeric(19,4),
    price_discount_amount numeric(19,4)
);

CREATE TABLE payment_receipt (
    id               bigserial PRIMARY KEY,
    created          timestamp,
    updated          timestamp,
    status           integer,
    server_id        integer,
    synced           boolean NOT NULL DEFAULT false,
    not_synced       boolean DEFAULT true,
    has_synced       boolean DEFAULT false,
    date             timestamp,
    from_client_id   bigint,
    to_client_id     bigint,
    type             integer,
    amount           numeric(19,4),
    action_type      smallint NOT NULL DEFAULT 0,
    info             varchar(255),
    currency_sid     bigint NOT NULL,
    currency_val     numeric(19,4) NOT NULL,
    alt_currency_sid bigint NOT NULL,
    alt_currency_val numeric(19,4) NOT NULL,
    bind_id          bigint,
    last_bind        boolean NOT NULL DEFAULT false,
    created_user_id  bigint,
    updated_user_id  bigint,
    invoice_id       bigint
);

CREATE TABLE log_history (
    id            bigserial PRIMARY KEY,
    created       timestamp,
    updated       timestamp,
    status        integer,
    server_id     integer,
    synced        boolean NOT NULL DEFAULT false,
    not_synced    boolean DEFAULT true,
    has_synced    boolean DEFAULT false,
    date          timestamp,
    terminal_sid  bigint,
    class_name    varchar(255),
    exception_msg text
);

-- ===================== functions called from native SQL =====================
-- value / cvalue of the MIN_QTY_FOR_BALANCE_BY_PRODUCT / MAX_QTY_FOR_ORDER_BY_PRODUCT setting rows are
-- JSON arrays of {"sid": <product sid>, "qty": <number>}; value comes from the server, cvalue is written
-- by ProductService.saveProductSetting. One row per product sid.
CREATE FUNCTION f_product_setting(p_setting_type varchar)
RETURNS TABLE (sid bigint, qty numeric, cqty numeric)
LANGUAGE sql STABLE AS $$
    WITH s AS (
        SELECT value, cvalue FROM t_dealer_setting
        WHERE setting_type = p_setting_type AND status NOT IN (2, 3)
    ), v AS (
        SELECT DISTINCT ON (1) CAST(e->>'sid' AS bigint) AS sid, CAST(e->>'qty' AS numeric) AS qty
        FROM s, jsonb_array_elements(CASE WHEN jsonb_typeof(s.value) = 'array' THEN s.value ELSE '[]'::jsonb END) e
        ORDER BY 1
    ), c AS (
        SELECT DISTINCT ON (1) CAST(e->>'sid' AS bigint) AS sid, CAST(e->>'qty' AS numeric) AS qty
        FROM s, jsonb_array_elements(CASE WHEN jsonb_typeof(s.cvalue) = 'array' THEN s.cvalue ELSE '[]'::jsonb END) e
        ORDER BY 1
    )
    SELECT COALESCE(v.sid, c.sid), v.qty, c.qty
    FROM v FULL JOIN c ON c.sid = v.sid
$$;

-- total row count for the client-debt report (ReportSaleService.clientDebtTotal): DEBITOR clients
-- (account_type 3) not DELETED/PASSIVE whose printable_name contains the search text.
CREATE FUNCTION f_report_1_count(p_client_name varchar)
RETURNS bigint
LANGUAGE sql STABLE AS $$
    SELECT count(*)
    FROM dealer_client dc
    WHERE dc.account_type = 3
      AND dc.status NOT IN (2, 3)
      AND (p_client_name IS NULL
           OR LOWER(TRIM(dc.printable_name)) LIKE '%' || LOWER(TRIM(p_client_name)) || '%')
$$;

-- ===================== indexes for the reports =====================
CREATE INDEX ON invoice_item (invoice_id);
CREATE INDEX ON invoice_item (product_sid);
CREATE INDEX ON invoice (client_id, date);
CREATE INDEX ON payment_receipt (from_client_id);
CREATE INDEX ON payment_receipt (to_client_id);
CREATE INDEX ON t_product_rate (product_sid, date);
