// Grüße, café: ünïcödé before the errors
fn main() {
    let s = String::from("é");
    let unused = 1;
    let t = s;
    println!("{} {}", s, t);
}
