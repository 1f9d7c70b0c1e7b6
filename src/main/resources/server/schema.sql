-- The server database that the restaurant's tablets share: the tables and columns the tasks use.

CREATE TABLE IF NOT EXISTS accounts (
    id TEXT PRIMARY KEY,
    username TEXT NOT NULL UNIQUE,
    password TEXT NOT NULL,
    email TEXT NOT NULL UNIQUE,
    language TEXT,
    creation_date TIMESTAMP NOT NULL,
    expiry_date TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS settings (
    user_id TEXT PRIMARY KEY,
    cover_enabled BOOLEAN,
    cover_cost DOUBLE PRECISION,
    service_enabled BOOLEAN,
    service_percent INTEGER,
    font_size INTEGER,
    business_name TEXT,
    business_address TEXT,
    business_phone TEXT,
    show_table_names BOOLEAN,
    scale_ingredient_cost BOOLEAN,
    delivery_enabled BOOLEAN,
    delivery_start TEXT,
    delivery_end TEXT,
    max_orders INTEGER,
    max_months INTEGER,
    monday BOOLEAN,
    tuesday BOOLEAN,
    wednesday BOOLEAN,
    thursday BOOLEAN,
    friday BOOLEAN,
    saturday BOOLEAN,
    sunday BOOLEAN
);

-- An open order belongs to a table (table_number) or to a takeaway (table_number -1) until it is
-- closed.
CREATE TABLE IF NOT EXISTS orders (
    id TEXT PRIMARY KEY,
    user_id TEXT NOT NULL,
    table_id TEXT,
    table_number INTEGER NOT NULL,
    creation_date TIMESTAMP NOT NULL,
    discount DOUBLE PRECISION,
    closed BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS guests (
    id TEXT PRIMARY KEY,
    order_id TEXT NOT NULL,
    paid BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS bills (
    id TEXT PRIMARY KEY,
    order_id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    creation_date TIMESTAMP NOT NULL,
    last_update TIMESTAMP,
    waiter TEXT,
    dishes_printed BOOLEAN NOT NULL DEFAULT FALSE,
    beverages_printed BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS dish_lines (
    id TEXT PRIMARY KEY,
    bill_id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    course_id TEXT NOT NULL,
    quantity INTEGER NOT NULL,
    serving_order INTEGER NOT NULL,
    creation_date TIMESTAMP,
    served_date TIMESTAMP,
    printed BOOLEAN NOT NULL DEFAULT FALSE,
    deleted BOOLEAN NOT NULL DEFAULT FALSE,
    note TEXT
);

-- The ingredients added to (added true) or removed from a dish line.
CREATE TABLE IF NOT EXISTS dish_line_ingredients (
    dish_line_id TEXT NOT NULL,
    ingredient_id TEXT NOT NULL,
    added BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS beverage_lines (
    id TEXT PRIMARY KEY,
    bill_id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    beverage_id TEXT NOT NULL,
    quantity INTEGER NOT NULL,
    creation_date TIMESTAMP,
    served_date TIMESTAMP,
    printed BOOLEAN NOT NULL DEFAULT FALSE,
    deleted BOOLEAN NOT NULL DEFAULT FALSE,
    note TEXT
);

CREATE TABLE IF NOT EXISTS takeaways (
    id TEXT PRIMARY KEY,
    user_id TEXT NOT NULL,
    order_id TEXT NOT NULL,
    customer_name TEXT NOT NULL,
    pickup_time TEXT,
    phone TEXT,
    address TEXT,
    creation_date TIMESTAMP NOT NULL
);

-- One row per paid bill (kind 'table', 'takeaway' or 'counter'), written when a table's order is
-- closed or a takeaway is settled; the statistics sum these.
CREATE TABLE IF NOT EXISTS paid_bills (
    id TEXT PRIMARY KEY,
    user_id TEXT NOT NULL,
    order_id TEXT NOT NULL,
    kind TEXT NOT NULL,
    close_date TIMESTAMP NOT NULL,
    revenue DOUBLE PRECISION NOT NULL,
    discount DOUBLE PRECISION NOT NULL DEFAULT 0,
    covers INTEGER NOT NULL DEFAULT 0
);

-- The quantities sold in a paid bill, by course or beverage id (kind 'course' or 'beverage').
CREATE TABLE IF NOT EXISTS sold_items (
    paid_bill_id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    close_date TIMESTAMP NOT NULL,
    kind TEXT NOT NULL,
    item_id TEXT NOT NULL,
    quantity INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS tickets (
    id TEXT PRIMARY KEY,
    user_id TEXT NOT NULL,
    business_name TEXT,
    business_phone TEXT,
    customer_name TEXT NOT NULL,
    customer_phone TEXT NOT NULL,
    customer_address TEXT NOT NULL,
    orders INTEGER NOT NULL,
    months INTEGER NOT NULL,
    creation_date TIMESTAMP NOT NULL
);

-- The local catalog of each user, copied up by SyncService every time the main screen shows: the
-- rows of a user are replaced as a whole, so edits and deletions on the tablet follow.
CREATE TABLE IF NOT EXISTS restaurant_tables (
    id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    number INTEGER NOT NULL,
    name TEXT,
    active BOOLEAN NOT NULL,
    last_modified TIMESTAMP,
    PRIMARY KEY (user_id, id)
);

CREATE TABLE IF NOT EXISTS dish_categories (
    id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    name TEXT,
    last_modified TIMESTAMP,
    PRIMARY KEY (user_id, id)
);

CREATE TABLE IF NOT EXISTS courses (
    id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    category_id TEXT,
    name TEXT,
    description TEXT,
    price DOUBLE PRECISION NOT NULL,
    image BYTEA,
    active BOOLEAN NOT NULL,
    visible_to_customer BOOLEAN NOT NULL,
    manage_stock BOOLEAN NOT NULL,
    stock_quantity INTEGER NOT NULL,
    stock_threshold INTEGER NOT NULL,
    last_modified TIMESTAMP,
    PRIMARY KEY (user_id, id)
);

CREATE TABLE IF NOT EXISTS beverage_categories (
    id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    name TEXT,
    last_modified TIMESTAMP,
    PRIMARY KEY (user_id, id)
);

CREATE TABLE IF NOT EXISTS beverages (
    id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    category_id TEXT,
    name TEXT,
    description TEXT,
    price DOUBLE PRECISION NOT NULL,
    image BYTEA,
    active BOOLEAN NOT NULL,
    visible_to_customer BOOLEAN NOT NULL,
    manage_stock BOOLEAN NOT NULL,
    stock_quantity INTEGER NOT NULL,
    stock_threshold INTEGER NOT NULL,
    last_modified TIMESTAMP,
    PRIMARY KEY (user_id, id)
);

CREATE TABLE IF NOT EXISTS ingredients (
    id TEXT NOT NULL,
    user_id TEXT NOT NULL,
    name TEXT,
    cost DOUBLE PRECISION NOT NULL,
    image BYTEA,
    active BOOLEAN NOT NULL,
    visible_to_customer BOOLEAN NOT NULL,
    last_modified TIMESTAMP,
    PRIMARY KEY (user_id, id)
);
